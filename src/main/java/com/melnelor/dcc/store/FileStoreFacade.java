/*
 * Lets callers handle files and descriptions by config name alone, with that name always passed
 * last. The path methods match those of FileStoreStrategy, and saveDescription and getDescription
 * also have overloads that take a key name and a value beside the map-based ones.
 */
package com.melnelor.dcc.store;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 文件存储服务接口：按配置名称依次使用各存储
 */
public interface FileStoreFacade {
	void downLoadFile(String path, OutputStream out, String configName) throws Exception;

	/**
	 * In the tests, any upload failure arrives as an exception with the message "file upload
	 * failure!".
	 */
	String uploadFile(String fileAllName, InputStream input, String configName) throws Exception;

	boolean delete(String path, String configName) throws Exception;

	boolean isExit(String path, String configName) throws Exception;

	void saveDescription(Map<String, Object> description, String configName) throws Exception;

	void saveDescription(Map<String, Object> find, Map<String, Object> description, String configName) throws Exception;

	void saveDescription(String primaryKeyName, Object primaryKeyValue, Map<String, Object> description,
			String configName) throws Exception;

	Map getDescription(Map<String, Object> find, String configName) throws Exception;

	Map getDescription(String primaryKeyName, Object primaryKeyValue, String configName) throws Exception;
}
