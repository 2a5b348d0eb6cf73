/*
 * Base for the store tests, holding one static context and facade per test class; @AfterClass
 * closes them. start writes the config JSON to a temp file, points the filestore.config and
 * aes256.key system properties at that file and at the test key, and then builds the context;
 * upload, download, roundTrip and assertUploadFails all go through the facade bean.
 */
package com.melnelor.dcc.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the shipped context over a store config file written by the test.
 */
public abstract class StoreTestSupport {
	/** "secret" and "wrong", encrypted with the test key as DecoderUtil expects. */
	protected static final String SECRET = "t8ebR0y1v8OW7viQ2NHe3G==";
	protected static final String WRONG = "1Ec03NpxstIZxiti3+QHOw==";

	protected static ClassPathXmlApplicationContext context;
	protected static FileStoreFacade facade;

	protected static void start(String configJson) throws Exception {
		File file = File.createTempFile("filestore", ".json");
		// deleteOnExit removes the config file only when the JVM ends.
		file.deleteOnExit();
		Files.write(file.toPath(), configJson.getBytes(StandardCharsets.UTF_8));
		// System properties take precedence over global.properties in GlobalProperties, so these
		// values apply to every later read in this JVM.
		System.setProperty("filestore.config", file.getPath());
		System.setProperty("aes256.key", "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		context = new ClassPathXmlApplicationContext("filestore-context.xml");
		facade = (FileStoreFacade) context.getBean("fileStoreFacade");
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	protected static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, but the socket closes on return, so the port is
		// only known to be free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	protected static String upload(String path, byte[] data, String configName) throws Exception {
		return facade.uploadFile(path, new ByteArrayInputStream(data), configName);
	}

	protected static byte[] download(String path, String configName) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		facade.downLoadFile(path, out, configName);
		return out.toByteArray();
	}

	/** upload, isExit, download, delete, isExit again */
	protected static void roundTrip(String path, byte[] data, String configName) throws Exception {
		upload(path, data, configName);
		assertTrue(facade.isExit(path, configName));
		assertArrayEquals(data, download(path, configName));
		assertTrue(facade.delete(path, configName));
		assertFalse(facade.isExit(path, configName));
	}

	protected static void assertUploadFails(String path, String configName) {
		try {
			upload(path, new byte[] { 1 }, configName);
			fail("upload should fail");
		} catch (Exception e) {
			// In the tests, unknown config names, wrong passwords and refused paths all give this
			// same message.
			assertEquals("file upload failure!", e.getMessage());
		}
	}
}
