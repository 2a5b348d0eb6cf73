package com.melnelor.dcc.store;

import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.FtpStubServer;

public class DefaultFtpStoreStrategyTest extends StoreTestSupport {
	private static FtpServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		int port = freePort();
		server = FtpStubServer.start(port, "user", "secret", Files.createTempDirectory("ftp-home").toFile());
		String ftp = "{\"type\": \"ftp\", \"host\": \"127.0.0.1\", \"port\": " + port + ", \"username\": \"user\", ";
		start("[" + ftp + "\"name\": \"ftp\", \"password\": \"" + SECRET + "\"}," + ftp
				+ "\"name\": \"wrong\", \"password\": \"" + WRONG + "\"}]");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void uploadCreatesFoldersExistsDownloadDelete() throws Exception {
		roundTrip("docs/2026/a.pdf", "%PDF-1.4 \u00e9\r\n\u0000binary".getBytes("ISO-8859-1"), "ftp");
	}

	@Test
	public void wrongPasswordFailsUpload() {
		assertUploadFails("docs/b.pdf", "wrong");
	}
}
