/*
 * Stores files on an FTP server through FtpUtil, creating a new helper for every call. Each call
 * passes the config's host, port (FTP.DEFAULT_PORT, 21, when none is set), username and
 * AES-decoded password. Each path first goes through PathUtil.getFtpFileName. Upload derives the
 * remote folder from that name and throws when the helper reports failure. Download, delete and
 * the existence check return the helper's boolean.
 */
package com.melnelor.dcc.store;

import com.melnelor.bdf.util.ftp.FtpParameter;
import com.melnelor.bdf.util.ftp.FtpUtil;
import com.melnelor.bdf.util.path.PathUtil;
import com.melnelor.bdf.util.security.DecoderUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;

/**
 * ftp存储
 */
public class DefaultFtpStoreStrategy extends AbstractStoreStrategy{

	@Override
	public String uploadFile(String path, InputStream input) throws Exception {
		// The normalised name, not the caller's original path, is what this method returns on
		// success.
		path = PathUtil.getFtpFileName(path);
		FtpUtil ftpHelper = new FtpUtil();		
		boolean result = ftpHelper.uploadFtpFile(
				fileStoreConfig.getHost(), 
				fileStoreConfig.getPort()==null?FTP.DEFAULT_PORT:fileStoreConfig.getPort(), 
				fileStoreConfig.getUsername(), 
				DecoderUtil.aes256(fileStoreConfig.getPassword()), 
				PathUtil.getFilePath(path), 
				path,
				input);
		if(result){
			return path;
		}else{
			throw new Exception("文件上传失败！");
		}
	}

	@Override
	public boolean downLoadFile(String path, OutputStream out)
			throws Exception{
		path = PathUtil.getFtpFileName(path);
		FtpUtil ftpHelper = new FtpUtil();
		return ftpHelper.downloadFtpFile(
				fileStoreConfig.getHost(), 
				fileStoreConfig.getPort()==null?FTP.DEFAULT_PORT:fileStoreConfig.getPort(), 
				fileStoreConfig.getUsername(), 
				DecoderUtil.aes256(fileStoreConfig.getPassword()),
				path,
				out);
	}

	@Override
	public boolean delete(String path) throws Exception{
		path = PathUtil.getFtpFileName(path);
		FtpUtil ftpHelper = new FtpUtil();
		return ftpHelper.deleteRemoteFile(
				fileStoreConfig.getHost(), 
				fileStoreConfig.getPort()==null?FTP.DEFAULT_PORT:fileStoreConfig.getPort(), 
				fileStoreConfig.getUsername(), 
				DecoderUtil.aes256(fileStoreConfig.getPassword()), 
				path);
	}

	@Override
	public boolean isExist(String path) throws Exception {
		path = PathUtil.getFtpFileName(path);
		// Existence is tested by downloading the whole file into an in-memory buffer, so the
		// result is the download's success and a large file is read in full.
		OutputStream out = new ByteArrayOutputStream();
		FtpUtil ftpHelper = new FtpUtil();
		return ftpHelper.downloadFtpFile(
				fileStoreConfig.getHost(), 
				fileStoreConfig.getPort()==null?FTP.DEFAULT_PORT:fileStoreConfig.getPort(), 
				fileStoreConfig.getUsername(), 
				DecoderUtil.aes256(fileStoreConfig.getPassword()),
				path,
				out);
	}

	@Override
	public boolean isSupportSaveDescription() {
		return false;
	}

	@Override
	public boolean isLive() {
		// The raw port is passed here; FtpParameter.parse supplies the default port.
		FtpParameter parameter = FtpParameter.parse(
				fileStoreConfig.getHost(),
				fileStoreConfig.getPort(),
				fileStoreConfig.getUsername(), 
				DecoderUtil.aes256(fileStoreConfig.getPassword()));
		// Liveness is the helper's own check; a false result makes the facade skip this store for
		// upload and delete.
		return FtpUtil.isLive(parameter);
	}
}
