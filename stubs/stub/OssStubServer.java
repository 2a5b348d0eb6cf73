/*
 * Serves path-style OSS requests (/bucket/key) from in-memory maps, covering bucket creation and
 * listing, plain and multipart uploads, HEAD, GET and DELETE.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in Aliyun OSS server for tests and tries: keeps buckets and objects in memory and answers,
 * path-style (/bucket/key), the calls that AliyunStoreStrategy and AliyunMultipartUpload make
 * through the OSS SDK. Argument: port (bound to 127.0.0.1)
 */
public class OssStubServer {
	private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

	public static HttpServer start(int port) throws IOException {
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		OssStubServer oss = new OssStubServer();
		server.createContext("/", exchange -> {
			try {
				oss.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Requests are answered without checking the Authorization signature, which real OSS verifies.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
		String bucketName = path[0], key = path.length > 1 ? path[1] : "";
		Map<String, byte[]> bucket = buckets.get(bucketName);
		if (bucketName.isEmpty()) {
			StringBuilder names = new StringBuilder();
			for (String name : buckets.keySet()) {
				names.append("<Bucket><Name>").append(name).append("</Name><CreationDate>2024-01-01T00:00:00.000Z</CreationDate></Bucket>");
			}
			reply(exchange, 200, "<ListAllMyBucketsResult><Owner/><Buckets>" + names + "</Buckets></ListAllMyBucketsResult>");
		} else if (key.isEmpty() && method.equals("PUT")) {
			buckets.putIfAbsent(bucketName, new ConcurrentHashMap<>());
			reply(exchange, 200, null);
		} else if (bucket == null) {
			reply(exchange, 404, "<Error><Code>NoSuchBucket</Code><Message>no bucket " + bucketName + "</Message></Error>");
		} else if (key.isEmpty()) {
			// Any non-PUT request on a bucket gets this fixed private ACL, whereas real OSS
			// answers a plain bucket GET with an object listing.
			reply(exchange, 200, "<AccessControlPolicy><Owner><ID>x</ID><DisplayName>x</DisplayName></Owner>"
					+ "<AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>");
		} else if (method.equals("PUT")) {
			byte[] data = exchange.getRequestBody().readAllBytes();
			Matcher part = Pattern.compile("partNumber=(\\d+)&uploadId=([^&]+)").matcher(query);
			if (part.find()) {
				uploads.get(part.group(2)).put(Integer.valueOf(part.group(1)), data);
			} else {
				bucket.put(key, data);
			}
			// The ETag is a random UUID, not the content MD5 real OSS returns for simple uploads.
			exchange.getResponseHeaders().set("ETag", "\"" + UUID.randomUUID() + "\"");
			reply(exchange, 200, null);
		} else if (method.equals("POST") && query.startsWith("uploads")) {
			String uploadId = UUID.randomUUID().toString();
			uploads.put(uploadId, new TreeMap<>());
			reply(exchange, 200, "<InitiateMultipartUploadResult><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
		} else if (method.equals("POST")) {
			Map<Integer, byte[]> parts = uploads.remove(query.replaceFirst(".*uploadId=([^&]+).*", "$1"));
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			Matcher number = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(body);
			while (number.find()) {
				joined.write(parts.get(Integer.valueOf(number.group(1))));
			}
			bucket.put(key, joined.toByteArray());
			reply(exchange, 200, "<CompleteMultipartUploadResult><ETag>\"" + UUID.randomUUID() + "\"</ETag></CompleteMultipartUploadResult>");
		} else if (method.equals("DELETE")) {
			bucket.remove(key);
			reply(exchange, 204, null);
		} else if (!bucket.containsKey(key)) {
			reply(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>no key " + key + "</Message></Error>");
		} else if (method.equals("HEAD")) {
			reply(exchange, 200, null);
		} else {
			byte[] data = bucket.get(key);
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
		}
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		if (xml == null || exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("OSS stand-in on http://127.0.0.1:" + args[0]);
	}
}
