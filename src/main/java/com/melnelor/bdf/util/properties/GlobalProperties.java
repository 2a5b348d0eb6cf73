/*
 * Reads global.properties once, when the class initializes, while getProperty checks JVM system
 * properties on every call, so values set later with System.setProperty take precedence over the
 * file.
 */
package com.melnelor.bdf.util.properties;

import java.io.InputStream;
import java.util.Properties;

/**
 * 全局设置：JVM 系统属性优先，其次 classpath 上的 global.properties
 */
public class GlobalProperties {
	private static final Properties FILE = new Properties();

	static {
		try (InputStream in = GlobalProperties.class.getClassLoader().getResourceAsStream("global.properties")) {
			// If the file is missing, every lookup falls back to system properties or the caller's
			// default.
			if (in != null) {
				FILE.load(in);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read global.properties", e);
		}
	}

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, FILE.getProperty(key, defaultValue));
	}
}
