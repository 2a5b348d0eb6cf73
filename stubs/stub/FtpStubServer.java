/*
 * Starts an embedded Apache FtpServer listening only on loopback, with one account whose home is
 * the given folder; main creates that folder first.
 */
package stub;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in FTP server for tests and tries: Apache FtpServer on 127.0.0.1 with one user who may
 * write in a home folder. Arguments: port user password homeFolder
 */
public class FtpStubServer {

	public static FtpServer start(int port, String user, String password, File home) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getAbsolutePath());
		account.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(account);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		File home = new File(args[3]);
		home.mkdirs();
		start(Integer.parseInt(args[0]), args[1], args[2], home);
		System.out.println("FTP stand-in on 127.0.0.1:" + args[0] + ", home " + home.getAbsolutePath());
	}
}
