/*
 * Runs an FTP session over one control socket: connect opens it, reads the greeting and logs in,
 * and later operations send text commands and check each reply's first digit against the codes
 * FtpReplyResourceBundle accepts for that command. Transfers open a second, data socket in passive
 * or active mode, send the transfer command, move the bytes and then read the completion reply.
 * Public methods queue their threads through acquireLock and releaseLock. The transfer and
 * directory methods do nothing while writer is null, which is before connect or after disconnect.
 */
package cn.com.cynefen.ftp;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

public class FtpClient {
	private Socket socket;
	private BufferedReader reader;
	private PrintWriter writer;
	/**
	 * Zero means sockets open without a timeout; any other value goes to TimeoutSocketFactory for
	 * both the control socket and passive data sockets.
	 */
	private int socketTimeout;

	private final String asciiTypeCode = "A";
	private final String binaryTypeCode = "I";
	private final String charsetName = "US-ASCII";
	private final FtpReplyResourceBundle replyBundle = new FtpReplyResourceBundle();

	private String acctInfo = "";
	private String serverName = "";
	private String userName = "";
	private String replyMessage = "";
	private String reply = "";

	private int port = 21;
	private boolean passiveMode = true; // default to passive transfer mode

	/**
	 * Empty array used only as the monitor for changes to threadQueue, which holds threads in the
	 * order they called acquireLock.
	 */
	private int[] lock = new int[0];
	private boolean busy = false;
	private Vector<Thread> threadQueue = new Vector<>();
	private final boolean debug = false;

	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public void login(String serverName, String userName, String password) throws IOException, FtpException {
		// Passes an empty account string, which authenticate sends only if the password reply is
		// not 2xx.
		connect(serverName, userName, password, "");
	}

	public void connect(String serverName, String userName, String password, String acctInfo) throws IOException,
			FtpException {
		acquireLock();

		this.setServerName(serverName);
		this.setUserName(userName);
		this.setAcctInfo(acctInfo);

		try {
			if (socketTimeout == 0) {
				socket = new Socket(serverName, port);
			} else {
				TimeoutSocketFactory socketFactory = new TimeoutSocketFactory(serverName, port);
				socket = socketFactory.createSocket(socketTimeout);
			}

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));

			// FTP commands and replies are text, so both directions use US-ASCII; autoflush does
			// not act on print, which is why sendCommandWithArgs flushes itself.
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "US-ASCII"), true);

			// The greeting must be read before any command; only a 2xx greeting passes, so a
			// greeting starting with 4 throws FtpException.
			verifyReply("FTP_INIT");

			authenticate(userName, password, acctInfo);
		} finally {
			releaseLock();
		}
	}

	public void disconnect() throws IOException, FtpException {
		acquireLock();

		try {
			sendCommand("QUIT");

			closeStreams();

			this.setServerName("");
			this.setUserName("");
			this.setAcctInfo("");
		} finally {
			releaseLock();
		}
	}

	public void retrieveFile(String remoteFile, long offset, ProgressListener progressListener, OutputStream out)
			throws IOException, FtpException {
		if (writer != null) {
			acquireLock();

			try {
				setAsciiMode(false);

				doRetrieve(remoteFile, offset, progressListener, out);
			} finally {
				releaseLock();
			}
		}
	}

	public void storeFile(String remoteFile, InputStream in) throws IOException, FtpException {
		if (writer != null) {
			// Offset -1 keeps openDataConnection from sending REST, which it does only for offsets
			// above zero, so the upload starts at the beginning.
			storeFileAt(remoteFile, in, -1L);
		}
	}

	public void storeFileAt(String remoteFile, InputStream in, long offset) throws IOException, FtpException {
		if (writer != null) {
			acquireLock();

			try {
				setAsciiMode(false);
				doStore(remoteFile, in, offset);
			} finally {
				releaseLock();
			}
		}
	}

	public void changeDirectory(String newDirectory) throws IOException, FtpException {
		if (writer != null) {
			acquireLock();

			try {
				sendCommandWithArgs("CWD ", newDirectory);
			} finally {
				releaseLock();
			}
		}
	}

	public void setSocketTimeout(int socketTimeout) throws SocketException {
		acquireLock();

		// The event carries the old and new values and fires before the field changes; the new
		// timeout only affects sockets opened afterwards.
		changeSupport.firePropertyChange("socketTimeout", new Integer(this.socketTimeout), new Integer(socketTimeout));

		this.socketTimeout = socketTimeout;

		releaseLock();
	}

	private void closeStreams() throws IOException {
		if (reader != null) {
			reader.close();
		}
		if (writer != null) {
			writer.close();
		}
		if (socket != null) {
			socket.close();
		}

		reader = null;
		writer = null;
		socket = null;
	}

	/**
	 * Reduces a reply to its first digit when that digit is 1 to 5, otherwise "0": "550 No such
	 * file" gives "5", while "", null or "abc" give "0".
	 */
	private String replyCategory(String replyString) {
		String category;

		if ((replyString != null) && (replyString.length() > 0)) {
			category = replyString.substring(0, 1);

			if (!category.equals("1") && !category.equals("2") && !category.equals("3") && !category.equals("4")
					&& !category.equals("5")) {
				category = "0";
			}
		} else {
			category = "0";
		}

		return category;
	}

	private void verifyReply(String command) throws IOException, FtpException {
		boolean validReply = false;
		String line;
		String replyString = "";

		// Reads lines until one starts with three digits and a space; earlier lines such as
		// "230-Welcome" are joined with newlines into replyMessage, and the final line such as
		// "230 Logged in" becomes reply.
		while (true) {
			line = reader.readLine();

			if (!isContinuationLine(line)) {
				break;
			}

			if (line == null) {
				line = "";
			}

			replyString = replyString.concat(line).concat("\n");
		}

		setReplyMessage(replyString);
		setReply(line);

		String category = replyCategory(reply);

		try {
			// Keys match the exact command prefix including its trailing space, so "CWD " is
			// found; an unknown key raises MissingResourceException, reported as an FtpException.
			String[] validReplies = this.replyBundle.getStringArray(command);

			for (int i = 0; i < validReplies.length; i++) {
				if (category.equals(validReplies[i])) {
					validReply = true;

					break;
				}
			}

			if (!validReply) {
				throw new FtpException(reply);
			}
		} catch (MissingResourceException e) {
			throw new FtpException("Valid reply for command '" + command + "' not found in reply resource bundle");
		}
	}

	private void authenticate(String userName, String password, String acctInfo) throws IOException, FtpException {
		sendCommandWithArgs("USER ", userName);

		// A 2xx reply to USER means no password is needed; a 331 reply gives "3" and leads to
		// PASS, and a further non-2xx reply such as 332 leads to ACCT.
		if (!replyCategory(reply).equals("2")) {
			sendCommandWithArgs("PASS ", password);

			if (!replyCategory(reply).equals("2")) {
				sendCommandWithArgs("ACCT ", acctInfo);
			}
		}
	}

	private void sendCommand(String command) throws IOException, FtpException {
		sendCommandWithArgs(command, "");
	}

	private void sendCommandWithArgs(String command, String arg) throws IOException, FtpException {
		if (writer != null) {
			// Lines end in CRLF as FTP requires, and the reply is read at once so each reply is
			// matched to its own command.
			writer.print(command + arg + "\r\n");
			writer.flush();

			verifyReply(command);
		}
	}

	public void doRetrieve(String remoteFile, long offset, ProgressListener progressListener, OutputStream out)
			throws IOException, FtpException {
		if (writer != null) {
			// openDataConnection has already read the preliminary reply to RETR, such as 150, so
			// the verifyReply below reads the completion reply.
			Socket dataSocket = openDataConnection("RETR ", remoteFile, offset);

			BufferedInputStream in = new BufferedInputStream(dataSocket.getInputStream());

			transferData(in, progressListener, out);

			// The data socket is closed before the final reply is read, and that reply must be
			// exactly 226; any other code, even another 2xx, throws.
			in.close();
			dataSocket.close();

			verifyReply("RETR ");

			if (!reply.substring(0, 3).equals("226")) {
				throw new FtpException(reply);
			}
		}
	}

	private void transferData(BufferedInputStream in, ProgressListener progressListener, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];

		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);

			if (progressListener != null) {
				// The listener receives each chunk's size, at most 1024 bytes, not a running
				// total.
				progressListener.bytesTransferred(bytesRead);
			}
		}
	}

	private void doStore(String remoteFile, InputStream in, long offset) throws IOException, FtpException {
		Socket dataSocket = openDataConnection("STOR ", remoteFile, offset);

		copyStream(in, dataSocket.getOutputStream());
		// Closing the data socket tells the server the upload is complete; only then does it send
		// the completion reply read below.
		dataSocket.close();

		verifyReply("STOR ");
	}

	/**
	 * Copies in 2048-byte chunks until end of stream and returns the total: a 5000-byte input is
	 * read as 2048, 2048 and 904 and returns 5000. Neither stream is closed.
	 */
	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[2048];
		long count = 0L;

		while (true) {
			int n = input.read(buffer);

			if (-1 == n) {
				break;
			}

			output.write(buffer, 0, n);

			count += n;
		}

		return count;
	}

	private Socket openDataConnection(String command, String arg, long offset) throws IOException, FtpException {
		ServerSocket serverSocket = null;
		Socket dataSocket = null;

		// The data channel is negotiated before the transfer command, since the server uses the
		// preceding PASV or PORT to decide where the data goes.
		if (passiveMode) {
			dataSocket = enterPassiveMode();
		} else {
			serverSocket = enterActiveMode();
		}

		// REST must come directly before the command it applies to; offsets of zero or less send
		// no REST.
		if (offset > 0L) {
			sendCommandWithArgs("REST ", Long.toString(offset));
		}

		sendCommandWithArgs(command, arg);

		if (!passiveMode) {
			// In active mode the server connects back only after receiving the transfer command,
			// so accept must follow sendCommandWithArgs; the listening socket is then closed.
			dataSocket = serverSocket.accept();

			serverSocket.close();
		}

		return dataSocket;
	}

	private Socket enterPassiveMode() throws IOException, FtpException {
		sendCommand("PASV");

		Socket dataSocket = null;
		String[] values = new String[6];

		// the reply carries "(h1,h2,h3,h4,p1,p2)"
		reply = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')'));

		StringTokenizer st = new StringTokenizer(reply, ",");

		for (int i = 0; i < 6; ++i) {
			values[i] = st.nextToken();
		}

		String host = values[0] + "." + values[1] + "." + values[2] + "." + values[3];
		int port = Integer.parseInt(values[4]) << 8;

		port += Integer.parseInt(values[5]);

		if (socketTimeout == 0) {
			dataSocket = new Socket(host, port);
		} else {
			TimeoutSocketFactory socketFactory = new TimeoutSocketFactory(host, port);
			dataSocket = socketFactory.createSocket(socketTimeout);
		}

		return dataSocket;
	}

	private ServerSocket enterActiveMode() throws IOException, FtpException {
		int[] hostAndPort = new int[6];
		String host = socket.getLocalAddress().getHostAddress();

		StringTokenizer st = new StringTokenizer(host, ".");

		for (int i = 0; i < 4; ++i) {
			hostAndPort[i] = Integer.parseInt(st.nextToken());
		}

		ServerSocket serverSocket = new ServerSocket(0);

		int port = serverSocket.getLocalPort();

		// Splits the port into high and low bytes: port 5001 gives 19 and 137, making an argument
		// such as "10,0,0,5,19,137".
		hostAndPort[4] = ((0xFF00 & port) >> 8);
		hostAndPort[5] = (0xFF & port);

		String address = "";

		for (int i = 0; i < hostAndPort.length; ++i) {
			address = address.concat(String.valueOf(hostAndPort[i]));

			if (i < hostAndPort.length - 1) {
				address = address.concat(",");
			}
		}

		sendCommandWithArgs("PORT ", address);

		return serverSocket;
	}

	/**
	 * Each setter fires a property change with the old and new value before storing;
	 * PropertyChangeSupport sends nothing when both are equal and non-null.
	 */
	private void setReply(String newValue) {
		changeSupport.firePropertyChange("reply", this.reply, newValue);

		this.reply = newValue;
	}

	private void setReplyMessage(String newValue) {
		changeSupport.firePropertyChange("replyMessage", this.replyMessage, newValue);

		this.replyMessage = newValue;
	}

	private void setAcctInfo(String newValue) {
		changeSupport.firePropertyChange("acctInfo", this.acctInfo, newValue);

		this.acctInfo = newValue;
	}

	private void setServerName(String newValue) {
		changeSupport.firePropertyChange("serverName", this.serverName, newValue);

		this.serverName = newValue;
	}

	private void setUserName(String newValue) {
		changeSupport.firePropertyChange("userName", this.userName, newValue);

		this.userName = newValue;
	}

	private void setAsciiMode(boolean ascii) throws IOException, FtpException {
		if (ascii) {
			sendCommandWithArgs("TYPE ", "A");
		} else {
			sendCommandWithArgs("TYPE ", "I");
		}
	}

	/**
	 * Returns false only for a line of at least four characters with three digits then a space,
	 * such as "226 Done"; "226-Part", "226" and null all count as continuation lines.
	 */
	private boolean isContinuationLine(String line) {
		return (line == null) || (line.length() <= 3) || (!line.substring(3, 4).equals(" "))
				|| (!Character.isDigit(line.charAt(0))) || (!Character.isDigit(line.charAt(1)))
				|| (!Character.isDigit(line.charAt(2)));
	}

	/**
	 * Appends the caller to threadQueue under the monitor, then sleeps in 10 ms steps while busy
	 * is set and the caller is not at the head of the queue.
	 */
	private void acquireLock() {
		Thread thread = Thread.currentThread();

		synchronized (lock) {
			threadQueue.addElement(thread);
		}

		try {
			while (busy && !((Thread) threadQueue.elementAt(0)).equals(thread)) {
				Thread.sleep(10L);
			}
		} catch (InterruptedException e) {
			return;
		}

		busy = true;
	}

	private void releaseLock() {
		synchronized (lock) {
			threadQueue.removeElementAt(0);
		}

		busy = true;
	}
}
