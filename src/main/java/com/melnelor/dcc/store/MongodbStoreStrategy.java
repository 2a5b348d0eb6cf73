/*
 * Stores files in MongoDB GridFS and key/value "description" documents in a collection, both in
 * one database described by a FileStoreConfigDTO. setFileStoreConfig must come first: it runs
 * load, which fills the database name, bucket and collection names, credentials and server list
 * that every later call reads. Each file or description operation gets a MongoClient from
 * getMongoClient, which caches clients in two static maps shared by all instances. A client is
 * reused while the config's address key is unchanged and replaced otherwise. closeAll closes and
 * forgets every cached client.
 */
package com.melnelor.dcc.store;

import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.security.DecoderUtil;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.store.dto.FileStoreConfigDTO;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

public class MongodbStoreStrategy extends AbstractStoreStrategy {
	private FileStoreConfigDTO fileStoreConfig;
	private String dbName;
	private String descCollectionName;
	private String gridFsName;
	private String userName;
	private String password;
	private String addressUrl;
	/**
	 * Same list object that getAddressUrl sorts in place, so the client receives the servers
	 * ordered by "host:port" text.
	 */
	private List<ServerAddress> addressList;
	/**
	 * Connections per host; read only when a new client is built, so a change has no effect while
	 * a cached client for the same address key exists.
	 */
	private int poolsize = 100;
	private boolean supportSaveDescription = true;

	/**
	 * Static and keyed by config name, so instances sharing a config name share, and can replace,
	 * one client.
	 */
	private static Map<String, String> configAddressMap = new ConcurrentHashMap<String, String>();
	private static Map<String, MongoClient> addressClientMap = new ConcurrentHashMap<String, MongoClient>();

	@Override
	public FileStoreConfigDTO getFileStoreConfig() {
		return fileStoreConfig;
	}

	@Override
	public void setFileStoreConfig(FileStoreConfigDTO fileStoreConfig) {
		this.fileStoreConfig = fileStoreConfig;
		// A null config skips loading and keeps the fields from any earlier load.
		if (this.fileStoreConfig != null) {
			// 数据装载
			this.load(fileStoreConfig);
		}
	}

	public int getPoolsize() {
		return poolsize;
	}

	public void setPoolsize(int poolsize) {
		this.poolsize = poolsize;
	}

	/**
	 * JSON details such as {"dbName":"files","servers":[{"host":"a","port":1}]} give one server
	 * and database "files". Other details are taken as the database name, with host and port read
	 * from the config itself.
	 */
	private void load(FileStoreConfigDTO fileStoreConfig) {
		List<ServerAddress> addresses = new ArrayList<>();
		try {
			String details = fileStoreConfig.getDetails();
			// Only the braces are checked; malformed JSON or a missing "servers" or "dbName"
			// throws and is wrapped below.
			if (StringUtil.isNotEmpty(details) && details.contains("{") && details.contains("}")) {
				JSONObject detailInfo = new JSONObject(fileStoreConfig.getDetails());
				if (detailInfo.has("descCollectionName") && detailInfo.get("descCollectionName") != null) {
					this.descCollectionName = detailInfo.getString("descCollectionName").trim();
				}
				if (detailInfo.has("gridFsName") && detailInfo.get("gridFsName") != null) {
					this.gridFsName = detailInfo.getString("gridFsName").trim();
				}
				JSONArray servers = detailInfo.getJSONArray("servers");
				for (int i = 0; i < servers.length(); i++) {
					JSONObject server = servers.getJSONObject(i);
					ServerAddress address = new ServerAddress(server.getString("host"), server.getInt("port"));
					addresses.add(address);
				}

				this.dbName = detailInfo.getString("dbName");
			} else {
				ServerAddress address = new ServerAddress(fileStoreConfig.getHost(), fileStoreConfig.getPort());
				addresses.add(address);
				this.dbName = fileStoreConfig.getDetails();
			}
			// The names are not cleared before parsing, so a reload whose JSON omits them keeps
			// the previous values.
			if (StringUtil.isEmpty(this.descCollectionName)) {
				// Falls back to the config name, e.g. " Docs " becomes "docs"; the GridFS bucket
				// below uses the same rule.
				this.descCollectionName = fileStoreConfig.getName().trim().toLowerCase();
			}
			if (StringUtil.isEmpty(this.gridFsName)) {
				this.gridFsName = fileStoreConfig.getName().trim().toLowerCase();
			}
			this.userName = fileStoreConfig.getUsername();

			// The stored password is passed through DecoderUtil.aes256, and its result is what the
			// credential uses.
			this.password = DecoderUtil.aes256(fileStoreConfig.getPassword());

			this.addressList = addresses;
			// Sorting makes the key independent of server order: [b:2, a:1] and [a:1, b:2] both
			// give "a:1;b:2;".
			this.addressUrl = getAddressUrl(addresses);
		} catch (Exception e) {
			throw new RuntimeException("连接初始化失败！" + e.getMessage(), e);
		}

	}

	@Override
	public String uploadFile(String path, InputStream input) throws Exception {

		MongoClient client = getMongoClient();

		try {
			GridFS fs = this.getFS(client);
			// Earlier files with this name are collected before saving, so the new file is not
			// among those removed.
			List<GridFSDBFile> oldFileList = fs.find(path);
			GridFSInputFile file = fs.createFile(input);
			// 设置返回名称
			file.setFilename(path);
			file.save();
			// 重复覆盖
			if (oldFileList != null) {
				for (GridFSDBFile oldFile : oldFileList) {
					// Removal follows the save, so the old content stays if the save throws; the
					// returned path is the argument itself.
					fs.remove((ObjectId) oldFile.getId());
				}
			}
		} catch (Exception e) {
			throw new Exception("Failed to upload! " + e.getMessage(), e);
		}
		return path;
	}

	@Override
	public boolean downLoadFile(String path, OutputStream out) throws Exception {

		MongoClient client = getMongoClient();

		try {
			// If several files share the name, only the one findOne picks is written out.
			GridFSDBFile file = this.getFS(client).findOne(path);

			if (file == null) {
				throw new Exception("File not found! ");
			}
			file.writeTo(out);
		} catch (Exception e) {
			throw new Exception("Failed to download! " + e.getMessage(), e);
		}

		return true;
	}

	@Override
	public boolean delete(String path) throws Exception {

		MongoClient client = getMongoClient();
		try {
			GridFS fs = this.getFS(client);
			// Only one file with the path is removed per call; a missing file becomes a "Delete
			// failed!" exception.
			GridFSDBFile file = fs.findOne(path);
			if (file == null) {
				throw new Exception("file does not exist! ");
			}
			fs.remove((ObjectId) file.getId());
			return true;
		} catch (Exception e) {
			throw new Exception("Delete failed!" + e.getMessage(), e);
		}
	}

	@Override
	public boolean isExist(String path) throws Exception {

		MongoClient client = getMongoClient();

		try {

			return this.getFS(client).findOne(path) != null;
		} catch (Exception e) {
			// Unlike the other methods, the cause is wrapped with no extra message.
			throw new Exception(e);
		}

	}

	private GridFS getFS(MongoClient client) throws Exception {
		return this.getFS(this.gridFsName, client);
	}

	private GridFS getFS(String fsName, MongoClient client) throws Exception {
		// A new GridFS handle is built on every call; nothing is cached besides the client.
		DB db = client.getDB(dbName);
		return new GridFS(db, fsName);
	}

	private DBCollection getCollection(MongoClient client) throws Exception {
		DB db = client.getDB(dbName);
		return db.getCollection(descCollectionName);
	}

	@Override
	public boolean isSupportSaveDescription() {
		return this.supportSaveDescription;
	}

	public void setSupportSaveDescription(boolean supportSaveDescription) {
		this.supportSaveDescription = supportSaveDescription;
	}

	@Override
	public void saveDescription(Map<String, Object> description) throws Exception {
		// Null or empty maps are ignored without contacting the server.
		if (description == null || description.size() <= 0) {
			return;
		}

		MongoClient client = getMongoClient();
		try {
			DBCollection collection = this.getCollection(client);
			BasicDBObject object = new BasicDBObject(description);
			// save inserts the document, or replaces the stored one when the map carries a
			// matching _id.
			collection.save(object);
		} catch (Exception e) {
			throw new Exception("Failed to save description! " + e.getMessage(), e);
		}
	}

	@Override
	public void saveDescription(Map<String, Object> find, Map<String, Object> description) throws Exception {
		if (description == null || description.size() <= 0) {
			return;
		}

		MongoClient client = getMongoClient();
		try {
			DBCollection collection = this.getCollection(client);
			BasicDBObject object = new BasicDBObject(description);
			// Without a filter this behaves like the single-argument overload.
			if (find == null || find.size() <= 0) {
				collection.save(object);
			} else {
				BasicDBObject findObject = new BasicDBObject(find);

				// parameters : query, update, upsert, multi
				collection.update(findObject, object, true, false);
			}
		} catch (Exception e) {
			throw new Exception("Failed to save description! " + e.getMessage(), e);
		}
	}

	@Override
	public Map getDescription(Map<String, Object> find) throws Exception {

		MongoClient client = getMongoClient();
		try {
			DBCollection collection = this.getCollection(client);
			// With an empty or null filter, an arbitrary first document of the collection is
			// returned. Null means not found; an error is thrown.
			if (find != null && find.size() > 0) {
				BasicDBObject object = new BasicDBObject(find);
				DBObject result = collection.findOne(object);
				if (result != null) {
					return result.toMap();
				}
				return null;
			} else {
				DBObject result = collection.findOne();
				if (result == null) {
					return null;
				}
				return result.toMap();
			}
		} catch (Exception e) {
			throw new Exception("Failed to get description! " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isLive() {
		// This call sits outside the try, so a failure while building a client propagates; only
		// failures inside the try return false.
		MongoClient client = getMongoClient();
		try {
			DB db = client.getDB(dbName);
			if (db == null) {
				return false;
			}
			// Getting a DB handle does not contact the server; the ping does, logged in.
			return db.command("ping").ok();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sorts the caller's list in place and ends every entry with ";".
	 */
	private String getAddressUrl(List<ServerAddress> serverList) {
		if (serverList == null || serverList.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Collections.sort(serverList, new Comparator<ServerAddress>() {
			@Override
			public int compare(ServerAddress o1, ServerAddress o2) {
				String s1 = o1.getHost() + ":" + o1.getPort();
				String s2 = o2.getHost() + ":" + o2.getPort();
				return s1.compareTo(s2);
			}
		});
		for (ServerAddress sa : serverList) {
			sb.append(sa.getHost() + ":" + sa.getPort());
			sb.append(";");
		}
		return sb.toString();
	}

	private MongoClient getMongoClient() {

		String oldAddressKey = "";
		if (configAddressMap.containsKey(fileStoreConfig.getName())) {
			oldAddressKey = configAddressMap.get(fileStoreConfig.getName());
		}
		String addressKey = fileStoreConfig.getName() + "://" + this.addressUrl;
		// The comparison ignores case, so host names differing only in case reuse the cached
		// client.
		if (oldAddressKey.equalsIgnoreCase(addressKey)) {
			return addressClientMap.get(oldAddressKey);
		}

		MongoClient oldClient = null;

		if (addressClientMap.containsKey(oldAddressKey)) {
			oldClient = addressClientMap.get(oldAddressKey);
		}

		MongoClientOptions options = MongoClientOptions.builder().connectionsPerHost(this.poolsize).build();

		Loggers.error("MongoDB用户信息：user:" + this.userName + ";dbName:" + this.dbName);
		// The configured database also serves as the authentication database for the user.
		MongoCredential credential = MongoCredential.createMongoCRCredential(this.userName, this.dbName, this.password.toCharArray());
		List<MongoCredential> credentials = new ArrayList<MongoCredential>();
		credentials.add(credential);
		MongoClient mongoClient = new MongoClient(this.addressList, credentials, options);

		// A client kept for this config's earlier address is closed and dropped below.
		addressClientMap.put(addressKey, mongoClient);
		configAddressMap.put(fileStoreConfig.getName(), addressKey);

		// The replaced client is closed after the new one is registered; close and remove errors
		// are ignored.
		if (oldClient != null) {
			try {
				oldClient.close();
			} catch (Exception e2) {
			}
			try {
				addressClientMap.remove(oldAddressKey);
			} catch (Exception e) {
			}
		}
		return mongoClient;
	}

	@Override
	public void closeAll() {
		try {
			if (configAddressMap.size() > 0) {
				configAddressMap.clear();
			}
			if (addressClientMap.size() > 0) {
				for (MongoClient mongoClient : addressClientMap.values()) {
					try {
						mongoClient.close();
					} catch (Exception e1) {
					}
				}
				addressClientMap.clear();
			}
		} catch (Exception e) {
		}

	}

}
