/*
 * Adds a login check to the in-memory backend and keeps each connection's nonce on its channel.
 */
package stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Stand-in MongoDB server for tests and tries: the in-memory mongo-java-server, which also answers
 * the MONGODB-CR login (getnonce, authenticate) for its one user. Arguments: port user password
 * (bound to 127.0.0.1)
 */
public class MongoStubServer extends MemoryBackend {
	private static final AttributeKey<String> NONCE = AttributeKey.valueOf("nonce");
	private final String user;
	private final String password;

	public MongoStubServer(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (command.equalsIgnoreCase("getnonce")) {
			String nonce = UUID.randomUUID().toString();
			channel.attr(NONCE).set(nonce);
			return new Document("nonce", nonce).append("ok", 1.0);
		}
		if (command.equalsIgnoreCase("authenticate")) {
			String key = md5hex(channel.attr(NONCE).get() + user + md5hex(user + ":mongo:" + password));
			if (user.equals(query.get("user")) && key.equals(query.get("key"))) {
				return new Document("ok", 1.0);
			}
			return new Document("ok", 0.0).append("errmsg", "Authentication failed.").append("code", 18)
					.append("codeName", "AuthenticationFailed");
		}
		// Other commands run whether or not the connection has logged in, unlike MongoDB with
		// access control enabled, which refuses most of them.
		return super.handleCommand(channel, databaseName, command, query);
	}

	private static String md5hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static MongoServer start(int port, String user, String password) {
		MongoServer server = new MongoServer(new MongoStubServer(user, password));
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("MongoDB stand-in on 127.0.0.1:" + args[0] + ", user " + args[1]);
	}
}
