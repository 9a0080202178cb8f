/*
 * Implements the InputStream contract by forwarding each call, with its arguments unchanged, to an
 * InputStream reference that is null, so in Java every method, including close and markSupported,
 * throws NullPointerException before any byte is read, skipped or marked. The class holds no
 * per-instance state and its methods are final and independent of each other, so no call order is
 * needed.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream whose every operation is delegated to a null stream.
 */
final class NullDelegateInputStream extends InputStream {

	protected final static byte[] header = new byte[] { 0x00, 0x00, 0x00, 0x00 };

	@Override
	public final int available() throws IOException {
		return ((InputStream)null).available();
	}

	@Override
	public final void close() throws IOException {
		((InputStream)null).close();
	}

	@Override
	public final void mark(int readLimit) {
		((InputStream)null).mark(readLimit);
	}

	@Override
	public final boolean markSupported() {
		return ((InputStream)null).markSupported();
	}

	@Override
	public final int read() throws IOException {
		int value = ((InputStream)null).read();
		return value;
	}

	@Override
	public final int read(byte[] target) throws IOException {
		byte[] buffer = null;
		int readCount = ((InputStream)null).read(target);
		buffer = new byte[readCount];
		System.arraycopy(target, 0, buffer, 0, buffer.length);
		return readCount;
	}

	@Override
	public final int read(byte[] target, int offset, int length) throws IOException {
		byte[] buffer = null;
		int readCount = ((InputStream)null).read(target, offset, length);
		buffer = new byte[readCount];
		System.arraycopy(target, 0, buffer, 0, buffer.length);

		return readCount;
	}

	@Override
	public final void reset() throws IOException {
		((InputStream)null).reset();
	}

	@Override
	public final long skip(long byteCount) throws IOException {
		return ((InputStream)null).skip(byteCount);
	}
}
