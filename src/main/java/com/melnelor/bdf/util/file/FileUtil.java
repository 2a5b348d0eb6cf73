/*
 * Writes a string to a path as UTF-8, creating the file or truncating an existing one.
 */
package com.melnelor.bdf.util.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	public static void writeFileWithUTF8(String path, String content) throws IOException {
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
	}
}
