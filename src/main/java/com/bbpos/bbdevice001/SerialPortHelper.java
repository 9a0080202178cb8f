/*
 * Opens a serial node chosen by the detected device model at 115200 baud and hands its streams to
 * DeviceBridge.startSerialSession. close releases the port and calls onSerialDetached. The
 * synchronized open and close share port and state: open does nothing while a port is held, and
 * close does nothing while state is 0.
 */
package com.bbpos.bbdevice001;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SerialPortHelper {

	private static String LOG = SerialPortHelper.class.getName();
	private SerialPort port;
	private InputStream input;
	private OutputStream output;
	private DeviceBridge controller;

	private int state;
	private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	protected SerialPortHelper(DeviceBridge controller) {
		this.controller = controller;
	}

	protected final synchronized void open() {
		if ( port == null ) {
			try {
				if (DeviceBridge.detectDeviceModel() == DeviceBridge.DeviceModel.WisePOS2) {
					port = new SerialPort(new File("/dev/ttyMT2"), 115200, 0);
				} else {
					port = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);
				}
			} catch (SecurityException sec) {
				sec.printStackTrace();
			}  catch (IOException ioe) {
				ioe.printStackTrace();
			}
			// A failed constructor only prints its exception, so port stays null and no session
			// starts.
			if ( port == null ) return;
			output = port.getOutputStream();
			input = port.getInputStream();
			setState(3);
			this.controller.startSerialSession(input, output);
		}
	}

	private synchronized void setState(int state) {
		this.state = state;
	}

	protected final synchronized void close() {
		if ( state == 0 ) return;
		if ( port != null ) {
			port.close();
			port = null;
		}
		setState(0);
		controller.onSerialDetached();
	}

	/**
	 * Emits two uppercase hex characters per byte, high nibble first. For example, 0xAB gives
	 * v=171, 171>>>4=10 gives 'A', and 171&0x0F=11 gives 'B'.
	 */
	public static String toHex(byte[] data) {
		char[] chars = new char[data.length << 1];
		for (int i = 0, j = 0; i < data.length; i++, j += 2) {
			int v = data[i] & 0xFF;
			chars[j] = HEX_DIGITS[v >>> 4];
			chars[j + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(chars);
	}
}
