package com.melnelor.dcc.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalStoreStrategyTest extends StoreTestSupport {
	private static File folder;

	@BeforeClass
	public static void setUp() throws Exception {
		folder = Files.createTempDirectory("local-store").toFile();
		String local = "{\"type\": \"local\", \"host\": \"" + folder.getPath() + "\", \"name\": ";
		start("[" + local + "\"local\"},"
				+ "{\"name\": \"fallback\", \"type\": \"ftp\", \"host\": \"127.0.0.1\", \"port\": " + freePort()
				+ ", \"username\": \"u\", \"password\": \"" + SECRET + "\"}," + local + "\"fallback\"}]");
	}

	@Test
	public void uploadExistsDownloadDeleteInNewFolders() throws Exception {
		roundTrip("2026/12/a.bin", new byte[] { 0, 1, 2, (byte) 255 }, "local");
	}

	@Test
	public void gbkTextIsStoredAsUtf8() throws Exception {
		String text = "中文文件内容，编码测试。\n第二行\n";
		upload("gbk.txt", text.getBytes(Charset.forName("GBK")), "local");
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "gbk.txt").toPath()));
	}

	@Test
	public void unknownConfigNameFails() {
		assertUploadFails("a.bin", "nosuchconfig");
	}

	@Test
	public void storeThatIsNotLiveFallsBackToTheNext() throws Exception {
		byte[] data = { 7, 8, 9 };
		upload("fb/b.bin", data, "fallback");
		assertTrue(new File(folder, "fb/b.bin").exists());
		assertArrayEquals(data, download("fb/b.bin", "fallback"));
	}

	@Test
	public void pathOutsideStoreFolderIsRefused() throws Exception {
		assertUploadFails("../outside.bin", "local");
		assertFalse(new File(folder.getParentFile(), "outside.bin").exists());
		assertFalse(facade.isExit("../" + folder.getName() + "2/x", "local"));
	}
}
