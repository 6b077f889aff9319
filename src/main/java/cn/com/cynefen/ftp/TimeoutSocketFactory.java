package cn.com.cynefen.ftp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a socket to one host and port, giving up on the connect after a timeout in milliseconds.
 */
class TimeoutSocketFactory {
	private final String host;
	private final int port;

	TimeoutSocketFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	Socket createSocket(int timeout) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}
}
