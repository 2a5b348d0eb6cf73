/*
 * Uploads one local file through the facade under a named store config, then checks that it
 * exists, downloads it into memory and compares it byte for byte with the local file, and finally
 * deletes it and checks that it is gone.
 */
package com.melnelor.dcc.store.example;

import com.melnelor.dcc.store.FileStoreFacade;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：上传本地文件、检查、下载、删除。参数：配置名称 本地文件 存储路径
 */
public class FileStoreExample {

	public static void main(String[] args) throws Exception {
		// The arguments are positional, so fewer than three gives ArrayIndexOutOfBoundsException
		// before any context is built.
		String configName = args[0], localFile = args[1], path = args[2];
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("filestore-context.xml")) {
			FileStoreFacade facade = (FileStoreFacade) context.getBean("fileStoreFacade");
			System.out.println("uploaded: " + facade.uploadFile(path, new FileInputStream(localFile), configName));
			System.out.println("isExit: " + facade.isExit(path, configName));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			facade.downLoadFile(path, out, configName);
			System.out.println("downloaded " + out.size() + " bytes, same as the local file: "
					+ Arrays.equals(out.toByteArray(), Files.readAllBytes(Paths.get(localFile))));
			System.out.println("deleted: " + facade.delete(path, configName));
			System.out.println("isExit after delete: " + facade.isExit(path, configName));
		}
	}
}
