package cn.com.cynefen.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpClientTest {
	private static final TemporaryFolder home = new TemporaryFolder();
	private static FtpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		home.create();
		server = LoopbackFtp.start(home.getRoot());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		home.delete();
	}

	@Test
	public void storesAndRetrievesInBinaryMode() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		FtpClient client = new FtpClient();
		client.setSocketTimeout(5000);
		client.login("127.0.0.1", "tester", "secret");
		client.storeFile("up.bin", new ByteArrayInputStream(data));
		assertArrayEquals(data, Files.readAllBytes(new File(home.getRoot(), "up.bin").toPath()));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AtomicLong progress = new AtomicLong();
		client.retrieveFile("up.bin", 0, n -> progress.addAndGet(n), out);
		assertArrayEquals(data, out.toByteArray());
		assertEquals(data.length, progress.get());
		client.disconnect();
	}

	@Test
	public void wrongPasswordAndMissingFileFail() throws Exception {
		try {
			new FtpClient().login("127.0.0.1", "tester", "wrong");
			fail("login with a wrong password");
		} catch (FtpException expected) {
		}
		FtpClient client = new FtpClient();
		client.login("127.0.0.1", "tester", "secret");
		try {
			client.retrieveFile("absent.bin", 0, null, new ByteArrayOutputStream());
			fail("retrieve of a missing file");
		} catch (FtpException expected) {
		}
	}
}
