/*
 * Holds one store config, which SettingPubServiceImpl fills from a JSON entry; any field may be
 * null.
 */
package com.melnelor.dcc.store.dto;

/**
 * 存储配置
 */
public class FileStoreConfigDTO {
	private String name;
	private String type;
	private String host;
	/**
	 * Boxed, so that an absent port stays null rather than becoming 0.
	 */
	private Integer port;
	private String username;
	private String password;
	/**
	 * Free text or JSON text; the tests store either a bare MongoDB database name or a JSON object
	 * of settings here.
	 */
	private String details;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
