/*
 * Sets up three config names over one temp folder: "local" holds only that folder, "fallback"
 * first lists an FTP store on an unused port, and "retry" first lists a local store whose folder
 * is a plain file. Every test goes through the facade except one, which builds a
 * LocalStoreStrategy directly, and results are checked on disk as well as through download.
 */
package com.melnelor.dcc.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melnelor.dcc.setting.pubService.SettingPubService;

public class LocalStoreStrategyTest extends StoreTestSupport {
	private static File folder;

	@BeforeClass
	public static void setUp() throws Exception {
		folder = Files.createTempDirectory("local-store").toFile();
		File notAFolder = new File(folder, "not-a-folder");
		Files.write(notAFolder.toPath(), new byte[0]);
		String local = "{\"type\": \"local\", \"host\": \"" + folder.getPath() + "\", \"name\": ";
		// freePort returns a port that was free a moment earlier, so nothing answers there and the
		// FTP store is not live.
		start("[" + local + "\"local\"},"
				+ "{\"name\": \"fallback\", \"type\": \"ftp\", \"host\": \"127.0.0.1\", \"port\": " + freePort()
				+ ", \"username\": \"u\", \"password\": \"" + SECRET + "\"}," + local + "\"fallback\"},"
				// a store whose folder is a file: it is live, but every upload to it throws
				+ "{\"name\": \"retry\", \"type\": \"local\", \"host\": \"" + notAFolder.getPath() + "\"},"
				+ local + "\"retry\"}]");
	}

	@Test
	public void uploadExistsDownloadDeleteInNewFolders() throws Exception {
		roundTrip("2026/12/a.bin", new byte[] { 0, 1, 2, (byte) 255 }, "local");
	}

	@Test
	public void gbkTextIsStoredAsUtf8() throws Exception {
		String text = "中文文件内容，编码测试。\n第二行\n";
		// Takes a snapshot of the temp folder listing to prove that the upload leaves no temp file
		// behind.
		Set<String> tempFiles = new HashSet<String>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list()));
		upload("gbk.txt", text.getBytes(Charset.forName("GBK")), "local");
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "gbk.txt").toPath()));
		assertEquals(tempFiles, new HashSet<String>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list())));
	}

	@Test
	public void unknownConfigNameFails() {
		assertUploadFails("a.bin", "nosuchconfig");
	}

	@Test
	public void storeThatIsNotLiveFallsBackToTheNext() throws Exception {
		byte[] data = { 7, 8, 9 };
		upload("fb/b.bin", data, "fallback");
		// The file lands in the temp folder, which shows that the second, local store took the
		// upload.
		assertTrue(new File(folder, "fb/b.bin").exists());
		assertArrayEquals(data, download("fb/b.bin", "fallback"));
	}

	@Test
	public void uploadThatFailsOnOneStoreGoesWholeToTheNext() throws Exception {
		byte[] data = { 4, 5, 6 };
		upload("r/c.bin", data, "retry");
		// All three bytes reach the second store, so the failed first attempt did not consume part
		// of the stream.
		assertArrayEquals(data, Files.readAllBytes(new File(folder, "r/c.bin").toPath()));
	}

	@Test
	public void readErrorDuringCopyFailsTheUpload() throws Exception {
		LocalStoreStrategy store = new LocalStoreStrategy();
		// Calls the strategy directly, bypassing the facade, so the stream's own IOException is
		// seen rather than the facade's fixed message.
		store.setFileStoreConfig(((SettingPubService) context.getBean("settingPubService")).getFileStoreConfigList("local").get(0));
		// Yields two bytes and then throws on the next read.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		try {
			store.uploadFile("broken.bin", broken);
			fail("upload should fail");
		} catch (IOException e) {
			assertEquals("connection reset", e.getMessage());
		}
	}

	@Test
	public void pathOutsideStoreFolderIsRefused() throws Exception {
		// The upload must fail and must leave nothing in the temp folder's parent.
		assertUploadFails("../outside.bin", "local");
		assertFalse(new File(folder.getParentFile(), "outside.bin").exists());
		// This sibling folder has the store folder's name as a prefix but must still count as
		// outside, so isExit gives false.
		assertFalse(facade.isExit("../" + folder.getName() + "2/x", "local"));
	}
}
