package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream whose every operation is delegated to a null stream.
 */
final class NullDelegateOutputStream extends OutputStream {

	/**
	 * Every method dereferences a null OutputStream reference, so each call throws
	 * NullPointerException.
	 */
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
	public final void write(byte[] paramArrayOfByte) throws IOException {
		((OutputStream)null).write(paramArrayOfByte);
	}

	@Override
	public final void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException {
		// The range is copied first, so a negative length or an out-of-range offset throws here
		// before the delegate is reached.
		byte[] arrayOfByte1 = new byte[paramInt2];
		System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte1, 0, arrayOfByte1.length);
		((OutputStream)null).write(paramArrayOfByte, paramInt1, paramInt2);
	}

	@Override
	public final void write(int param) throws IOException {
		((OutputStream)null).write(param);
	}
}
