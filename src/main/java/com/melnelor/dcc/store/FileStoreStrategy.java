/*
 * Describes one store bound to one config: the tests call setFileStoreConfig before any other
 * method, isLive reports whether the store can be reached, and closeAll releases what the strategy
 * holds.
 */
package com.melnelor.dcc.store;

import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 存储策略：每种存储类型一个实现
 */
public interface FileStoreStrategy {
	void setFileStoreConfig(FileStoreConfigDTO fileStoreConfig);

	FileStoreConfigDTO getFileStoreConfig();

	boolean isSupportSaveDescription();

	void saveDescription(Map<String, Object> description) throws Exception;

	void saveDescription(Map<String, Object> find, Map<String, Object> description) throws Exception;

	Map getDescription(Map<String, Object> find) throws Exception;

	String uploadFile(String path, File file) throws Exception;

	String uploadFile(String path, InputStream input) throws Exception;

	boolean downLoadFile(String path, OutputStream out) throws Exception;

	boolean delete(String path) throws Exception;

	/**
	 * Here the check is named isExist, while the facade names the same operation isExit.
	 */
	boolean isExist(String path) throws Exception;

	boolean isLive();

	void closeAll();
}
