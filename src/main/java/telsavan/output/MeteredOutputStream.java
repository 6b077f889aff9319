package telsavan.output;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts the bytes written through it
 */
public class MeteredOutputStream extends FilterOutputStream {
	private long byteCount = 0;

	public MeteredOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * @return the number of bytes written so far
	 */
	public long getByteCount() {
		return byteCount;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// Passed on whole; FilterOutputStream would write byte by byte.
		out.write(buffer, offset, count);
		byteCount += count;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		out.write(buffer, 0, buffer.length);
		byteCount += buffer.length;
	}

	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		byteCount++;
	}
}
