/*
 * Holds FTP connection settings that FtpUtil.isLive reads through the getters; the private fields
 * have no setters, so parse is the only method that fills them.
 */
package com.melnelor.bdf.util.ftp;

import org.apache.commons.net.ftp.FTP;

/**
 * FTP 连接参数
 */
public class FtpParameter {
	private String host;
	private int port;
	private String user;
	private String password;

	/**
	 * port 为 null 时取 21
	 */
	public static FtpParameter parse(String host, Integer port, String user, String password) {
		FtpParameter parameter = new FtpParameter();
		parameter.host = host;
		// Unboxing happens only on the non-null branch, so a null port never throws.
		parameter.port = port == null ? FTP.DEFAULT_PORT : port;
		parameter.user = user;
		parameter.password = password;
		return parameter;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
