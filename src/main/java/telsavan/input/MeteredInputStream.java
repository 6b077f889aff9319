package telsavan.input;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it
 */
public class MeteredInputStream extends FilterInputStream {
	private int byteCount = 0;

	public MeteredInputStream(InputStream in) {
		super(in);
	}

	/**
	 * @return the number of bytes read so far
	 */
	public int getByteCount() {
		return byteCount;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1)
			byteCount++;
		return b;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int n = in.read(buffer, 0, buffer.length);
		if (n > 0)
			byteCount += n;
		return n;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = in.read(buffer, offset, length);
		if (n > 0)
			byteCount += n;
		return n;
	}
}
