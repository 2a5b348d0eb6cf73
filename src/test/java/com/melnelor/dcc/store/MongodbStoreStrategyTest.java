package com.melnelor.dcc.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.melnelor.dcc.setting.pubService.SettingPubService;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import stub.MongoStubServer;

public class MongodbStoreStrategyTest extends StoreTestSupport {
	private static MongoServer server;
	private static String configs;

	@BeforeClass
	public static void setUp() throws Exception {
		int port = freePort();
		server = MongoStubServer.start(port, "user", "secret");
		String mongo = "{\"type\": \"mongodb\", \"host\": \"127.0.0.1\", \"port\": " + port + ", \"username\": \"user\", ";
		configs = "[" + mongo + "\"name\": \"mongo\", \"password\": \"" + SECRET + "\", \"details\": \"filedb\"},"
				+ mongo + "\"name\": \"servers\", \"password\": \"" + SECRET + "\", \"details\": {\"dbName\": \"other\", "
				+ "\"servers\": [{\"host\": \"127.0.0.1\", \"port\": " + port + "}], \"descCollectionName\": \"descs\", "
				+ "\"gridFsName\": \"files\"}}," + mongo + "\"name\": \"wrong\", \"password\": \"" + WRONG
				+ "\", \"details\": \"filedb\"}]";
		start(configs);
	}

	@AfterClass
	public static void stopServer() {
		server.shutdownNow();
	}

	@Test
	public void uploadExistsDownloadDeleteWithServersInDetails() throws Exception {
		// Uses the config whose details field is a JSON object rather than a bare name.
		roundTrip("docs/a.pdf", new byte[] { 1, 2, 3 }, "servers");
	}

	@Test
	public void uploadTwiceKeepsOneFileWithTheSecondContent() throws Exception {
		upload("twice.bin", new byte[] { 1 }, "mongo");
		upload("twice.bin", new byte[] { 2, 2 }, "mongo");
		// The second upload replaces the first rather than adding another file, so a single delete
		// leaves nothing behind.
		assertArrayEquals(new byte[] { 2, 2 }, download("twice.bin", "mongo"));
		assertTrue(facade.delete("twice.bin", "mongo"));
		assertFalse(facade.isExit("twice.bin", "mongo"));
	}

	@Test
	public void descriptionsAreSavedAndFound() throws Exception {
		Map<String, Object> keyless = new HashMap<String, Object>();
		keyless.put("docId", "d0");
		// A description saved without a find map can be found again through its own fields.
		facade.saveDescription(keyless, "mongo");
		assertEquals("d0", facade.getDescription(keyless, "mongo").get("docId"));

		Map<String, Object> find = new HashMap<String, Object>();
		find.put("docId", "d1");
		facade.saveDescription(find, description("d1", "first"), "mongo");
		// Saving twice with the same find map keeps the later values.
		facade.saveDescription(find, description("d1", "second"), "mongo");
		assertEquals("second", facade.getDescription(find, "mongo").get("title"));

		facade.saveDescription("docId", "d2", description("d2", "by key"), "mongo");
		assertEquals("by key", facade.getDescription("docId", "d2", "mongo").get("title"));
	}

	private static Map<String, Object> description(String docId, String title) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("docId", docId);
		map.put("title", title);
		return map;
	}

	@Test
	public void oneClientIsKeptPerConfigAndClosedWithTheContext() throws Exception {
		// addressClientMap is static, so reflection sees the clients shared by all strategy
		// instances.
		Field field = MongodbStoreStrategy.class.getDeclaredField("addressClientMap");
		field.setAccessible(true);
		Map<String, MongoClient> clients = (Map<String, MongoClient>) field.get(null);
		facade.isExit("x", "mongo");
		List<MongoClient> kept = new ArrayList<MongoClient>(clients.values());
		facade.isExit("x", "mongo");
		assertNotNull(kept.get(0));
		// The second call reuses the cached client instead of opening a new one.
		assertEquals(kept, new ArrayList<MongoClient>(clients.values()));
		context.close();
		assertTrue(clients.isEmpty());
		for (MongoClient client : kept) {
			try {
				// A closed MongoClient throws IllegalStateException when used, and the loop
				// expects this for each kept client.
				client.getDatabase("filedb").listCollectionNames().first();
				fail("client should be closed");
			} catch (IllegalStateException e) {
			}
		}
		// A new context replaces the closed one for later tests and for the @AfterClass close.
		start(configs);
	}

	@Test
	public void wrongPasswordFailsEveryCall() throws Exception {
		assertUploadFails("w.bin", "wrong");
		// Built by hand from the wrong config, so that isLive and both saveDescription overloads
		// are called on it directly.
		MongodbStoreStrategy store = new MongodbStoreStrategy();
		store.setFileStoreConfig(((SettingPubService) context.getBean("settingPubService")).getFileStoreConfigList("wrong").get(0));
		assertFalse(store.isLive());
		try {
			store.saveDescription(description("w", "keyless"));
			fail("saving should fail");
		} catch (Exception e) {
		}
		try {
			store.saveDescription(description("w", "key"), description("w", "by key"));
			fail("saving should fail");
		} catch (Exception e) {
		}
	}
}
