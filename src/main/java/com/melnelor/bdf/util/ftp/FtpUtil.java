/*
 * Every public method opens its own session through execute and closes it before returning, so no
 * connection is kept between calls. Upload, download and delete each give execute a single action
 * whose boolean becomes the result; isLive gives it an action that always succeeds and turns an
 * IOException into false.
 */
package com.melnelor.bdf.util.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP 操作：每次调用连接、登录、二进制被动模式，结束时退出并断开
 */
public class FtpUtil {

	private interface FtpAction {
		boolean run(FTPClient ftp) throws IOException;
	}

	private static boolean execute(String host, int port, String user, String password, FtpAction action)
			throws IOException {
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(host, port);
			// A refused login returns false without throwing, and the finally block still logs out
			// and disconnects.
			if (!ftp.login(user, password)) {
				return false;
			}
			// Binary type sends bytes unchanged, whereas ASCII, the FTPClient default, may rewrite
			// line endings.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			return action.run(ftp);
		} finally {
			if (ftp.isConnected()) {
				try {
					ftp.logout();
				} finally {
					ftp.disconnect();
				}
			}
		}
	}

	/**
	 * 按需创建远程文件夹后保存文件
	 */
	public boolean uploadFtpFile(String host, int port, String user, String password, String remoteFolder,
			String remoteFileName, InputStream input) throws IOException {
		return execute(host, port, user, password, ftp -> {
			String dir = "";
			// Creates each prefix of the folder in turn, e.g. "a//b" gives /a and then /a/b;
			// makeDirectory's result is ignored, so existing folders do not stop the upload.
			for (String name : remoteFolder.split("/")) {
				if (name.length() > 0) {
					dir += "/" + name;
					ftp.makeDirectory(dir);
				}
			}
			return ftp.storeFile(remoteFileName, input);
		});
	}

	public boolean downloadFtpFile(String host, int port, String user, String password, String remoteFileName,
			OutputStream out) throws IOException {
		return execute(host, port, user, password, ftp -> ftp.retrieveFile(remoteFileName, out));
	}

	public boolean deleteRemoteFile(String host, int port, String user, String password, String remoteFileName)
			throws IOException {
		return execute(host, port, user, password, ftp -> ftp.deleteFile(remoteFileName));
	}

	/**
	 * 能连接并登录时为 true
	 */
	public static boolean isLive(FtpParameter parameter) {
		try {
			return execute(parameter.getHost(), parameter.getPort(), parameter.getUser(), parameter.getPassword(),
					ftp -> true);
		} catch (IOException e) {
			return false;
		}
	}
}
