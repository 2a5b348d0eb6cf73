/*
 * String-only helpers that accept both / and \ as separators and never touch the file system.
 */
package com.melnelor.bdf.util.path;

/**
 * 存储路径处理
 */
public class PathUtil {

	/**
	 * 路径中的文件夹部分，没有则为 ""
	 */
	public static String getFilePath(String path) {
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return index < 0 ? "" : path.substring(0, index);
	}

	/**
	 * 以一个 "/" 连接；base 为空时返回 path
	 */
	public static String combinePath(String base, String path) {
		if (base == null || base.length() == 0) {
			return path;
		}
		// E.g. base "a/" and path "/b" give "a/b".
		return base.replaceAll("[/\\\\]+$", "") + "/" + path.replaceAll("^[/\\\\]+", "");
	}

	/**
	 * FTP 远程文件名：反斜杠转为 "/"，合并重复的 "/"，以 "/" 开头
	 */
	public static String getFtpFileName(String path) {
		// E.g. a\b//c gives /a/b/c.
		return ("/" + path.replace('\\', '/')).replaceAll("/+", "/");
	}
}
