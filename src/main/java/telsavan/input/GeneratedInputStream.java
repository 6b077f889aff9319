package telsavan.input;

import java.io.InputStream;

/**
 * An input stream that serves a fixed number of bytes made by the subclass
 */
public abstract class GeneratedInputStream extends InputStream {
	private long remaining;

	public GeneratedInputStream(long _totalBytes) {
		remaining = _totalBytes;
	}

	protected abstract int produceByte();

	protected abstract void produceBytes(byte[] _buffer, int _offset, int _length);

	@Override
	public int read() {
		if (remaining <= 0)
			return -1;
		remaining--;
		return produceByte() & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		if (remaining <= 0)
			return -1;
		int n = (int) Math.min(length, remaining);
		produceBytes(buffer, offset, n);
		remaining -= n;
		return n;
	}

	@Override
	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, remaining);
	}
}
