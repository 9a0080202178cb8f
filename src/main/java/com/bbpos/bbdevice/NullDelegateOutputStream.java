/*
 * Forwards each OutputStream operation, with its arguments unchanged, to a null OutputStream
 * reference, so every write, flush and close throws NullPointerException and no bytes are emitted.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream whose every operation is delegated to a null stream.
 */
final class NullDelegateOutputStream extends OutputStream {

	protected final static byte[] trailer = new byte[] { 0x00, 0x00, 0x00, 0x00 };

	@Override
	public final void close() throws IOException {
		((OutputStream)null).close();
	}

	@Override
	public final void flush() throws IOException {
		((OutputStream)null).flush();
	}

	@Override
	public final void write(byte[] data) throws IOException {
		((OutputStream)null).write(data);
	}

	@Override
	public final void write(byte[] data, int offset, int length) throws IOException {
		// The copy runs before the delegate call, so a negative length gives
		// NegativeArraySizeException, and an offset plus length past the end of data gives
		// IndexOutOfBoundsException, in place of the NullPointerException.
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, copy.length);
		((OutputStream)null).write(data, offset, length);
	}

	@Override
	public final void write(int value) throws IOException {
		((OutputStream)null).write(value);
	}
}
