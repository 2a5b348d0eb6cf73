package com.melnelor.dcc.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.aliyun.oss.OSSClient;
import com.sun.net.httpserver.HttpServer;

import stub.OssStubServer;

public class AliyunStoreStrategyTest extends StoreTestSupport {
	private static HttpServer server;
	private static String configs;

	@BeforeClass
	public static void setUp() throws Exception {
		int port = freePort();
		server = OssStubServer.start(port);
		configs = "[{\"name\": \"oss\", \"type\": \"aliyun\", \"host\": \"http://127.0.0.1:" + port
				+ "\", \"username\": \"DocBucket\", \"password\": \"" + SECRET + "\"}]";
		start(configs);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void uploadToNewBucketExistsDownloadDelete() throws Exception {
		roundTrip("/docs//2026/a.pdf", "oss content".getBytes("UTF-8"), "oss");
	}

	@Test
	public void fileLargerThanOnePartGoesThroughMultipartUpload() throws Exception {
		upload("first.bin", new byte[] { 1 }, "oss");
		// 6 MiB + 123 bytes is more than one 5 MiB part, hence 2 parts; seeding Random with 1
		// fixes the content.
		byte[] big = new byte[6 * 1024 * 1024 + 123];
		new Random(1).nextBytes(big);
		assertEquals(2, AliyunMultipartUpload.calPartCount(big.length));
		upload("big/file.bin", big, "oss");
		assertArrayEquals(big, download("big/file.bin", "oss"));
	}

	@Test
	public void oneClientIsKeptAndShutDownWithTheContext() throws Exception {
		// clientMap is static, so reflection reads the single map that every strategy instance
		// shares.
		Field field = AliyunStoreStrategy.class.getDeclaredField("clientMap");
		field.setAccessible(true);
		Map<String, OSSClient> clients = (Map<String, OSSClient>) field.get(null);
		facade.isExit("x", "oss");
		List<OSSClient> kept = new ArrayList<OSSClient>(clients.values());
		facade.isExit("x", "oss");
		assertEquals(1, kept.size());
		assertEquals(kept, new ArrayList<OSSClient>(clients.values()));
		// Closing the context must empty the map and shut down the kept client, so later use of
		// that client throws.
		context.close();
		assertTrue(clients.isEmpty());
		try {
			kept.get(0).doesBucketExist("docbucket");
			fail("client should be shut down");
		} catch (Exception e) {
		}
		// Builds a new context so that later tests and the @AfterClass close have one to use.
		start(configs);
	}

	@Test
	public void downloadOfMissingFileFails() {
		try {
			download("missing.bin", "oss");
			fail("download should fail");
		} catch (Exception e) {
			assertEquals("file download failure!", e.getMessage());
		}
	}
}
