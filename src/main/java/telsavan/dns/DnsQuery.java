package telsavan.dns;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One DNS question sent over UDP to the device's first name server. After execute(), either
 * getRecords() holds the answers or getErrorText() tells why there are none: "timed out",
 * "network error", "no server" or the reply code of the server.
 */
public class DnsQuery {
	private static final int TIMEOUT_MS = 2000;

	private final String name;
	private final int type;
	private final int dnsClass;
	private Record[] records;
	private String errorText;

	/**
	 * A query of the Internet class (1)
	 */
	public DnsQuery(String _name, int _type) {
		this(_name, _type, 1);
	}

	/**
	 * @param _type record type, e.g. 1 for A or 16 for TXT
	 * @param _class query class, e.g. 1 for IN or 3 for CHAOS
	 */
	public DnsQuery(String _name, int _type, int _class) {
		name = _name;
		type = _type;
		dnsClass = _class;
	}

	public Record[] getRecords() {
		return records;
	}

	public String getErrorText() {
		return errorText;
	}

	public void execute() {
		records = null;
		errorText = null;
		String server = findServer();
		if (server == null) {
			errorText = "no server";
			return;
		}
		int id = new Random().nextInt(0x10000);
		DatagramSocket socket = null;
		try {
			byte[] query = buildQuery(id);
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT_MS);
			socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(server), 53));
			byte[] buffer = new byte[4096];
			DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
			socket.receive(reply);
			parseReply(buffer, reply.getLength(), id);
		} catch (SocketTimeoutException e) {
			errorText = "timed out";
		} catch (IOException e) {
			errorText = "network error";
		} catch (RuntimeException e) {
			errorText = "bad reply";
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	private byte[] buildQuery(int id) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// header: id, recursion desired, one question
		out.write(new byte[] { (byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
		for (String label : name.split("\\.")) {
			if (label.length() == 0)
				continue;
			byte[] bytes = label.getBytes("US-ASCII");
			out.write(bytes.length);
			out.write(bytes);
		}
		out.write(0);
		out.write(new byte[] { (byte) (type >> 8), (byte) type, (byte) (dnsClass >> 8), (byte) dnsClass });
		return out.toByteArray();
	}

	private void parseReply(byte[] b, int length, int id) {
		if (length < 12 || ((b[0] & 0xff) << 8 | (b[1] & 0xff)) != id) {
			errorText = "bad reply";
			return;
		}
		int rcode = b[3] & 0x0f;
		if (rcode != 0) {
			String[] names = { "NOERROR", "FORMERR", "SERVFAIL", "NXDOMAIN", "NOTIMP", "REFUSED" };
			errorText = rcode < names.length ? names[rcode] : "RCODE " + rcode;
			return;
		}
		int questions = (b[4] & 0xff) << 8 | (b[5] & 0xff);
		int answers = (b[6] & 0xff) << 8 | (b[7] & 0xff);
		int pos = 12;
		for (int i = 0; i < questions; i++)
			pos = skipName(b, pos) + 4;
		List<Record> list = new ArrayList<Record>();
		for (int i = 0; i < answers; i++) {
			pos = skipName(b, pos);
			int rtype = (b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff);
			int rdLength = (b[pos + 8] & 0xff) << 8 | (b[pos + 9] & 0xff);
			pos += 10;
			list.add(new Record(rtype, dataText(b, pos, rtype, rdLength)));
			pos += rdLength;
		}
		records = list.toArray(new Record[list.size()]);
		if (records.length == 0)
			errorText = "no answer";
	}

	private static int skipName(byte[] b, int pos) {
		while (true) {
			int len = b[pos] & 0xff;
			if (len == 0)
				return pos + 1;
			// a compression pointer ends the name
			if ((len & 0xc0) == 0xc0)
				return pos + 2;
			pos += len + 1;
		}
	}

	private static String dataText(byte[] b, int pos, int rtype, int rdLength) {
		StringBuilder text = new StringBuilder();
		if (rtype == 1 && rdLength == 4) {
			text.append(b[pos] & 0xff).append('.').append(b[pos + 1] & 0xff).append('.').append(b[pos + 2] & 0xff).append('.').append(b[pos + 3] & 0xff);
		} else if (rtype == 16) {
			// TXT: length-prefixed strings, joined
			int end = pos + rdLength;
			while (pos < end) {
				int len = b[pos] & 0xff;
				text.append(new String(b, pos + 1, len));
				pos += len + 1;
			}
		} else {
			for (int i = 0; i < rdLength; i++)
				text.append(String.format("%02x", b[pos + i] & 0xff));
		}
		return text.toString();
	}

	/**
	 * The first name server of the device: the net.dns1 system property, else the first
	 * nameserver line of /etc/resolv.conf.
	 */
	private static String findServer() {
		try {
			Class<?> properties = Class.forName("android.os.SystemProperties");
			String dns1 = (String) properties.getMethod("get", String.class).invoke(null, "net.dns1");
			if (dns1 != null && dns1.length() > 0)
				return dns1;
		} catch (Throwable t) {
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/etc/resolv.conf"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length > 1 && "nameserver".equals(parts[0]))
					return parts[1];
			}
		} catch (IOException e) {
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	/**
	 * One answer record
	 */
	public static class Record {
		private final int type;
		private final String dataText;

		public Record(int _type, String _dataText) {
			type = _type;
			dataText = _dataText;
		}

		public int getType() {
			return type;
		}

		public String getDataText() {
			return dataText;
		}
	}
}
