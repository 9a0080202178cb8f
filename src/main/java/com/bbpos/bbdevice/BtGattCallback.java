/*
 * Handles the Android GATT events for one device on behalf of a BluetoothManager, whose fields
 * (state, connected, bluetoothGatt, the characteristics and the locks) it reads and changes
 * directly. A connect runs in a fixed order: a connected report in state 4 starts service
 * discovery, onServicesDiscovered enables notifications, and onDescriptorWrite starts the send and
 * receive threads and writes the first command. Incoming notification bytes collect in a buffer
 * until they form complete frames, which go one at a time to manager.handleFrame. Write
 * completions and disconnects wake threads waiting on the manager's locks.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.io.ByteArrayOutputStream;

final class BtGattCallback extends BluetoothGattCallback {
	BluetoothManager manager;
	private final BluetoothDevice device;
	/**
	 * Holds bytes that do not yet form a complete frame, across notifications; after each frame is
	 * cut off, it is replaced or reset and keeps only the bytes that follow.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	BtGattCallback(BluetoothManager manager,
			BluetoothDevice device) {
		this.manager = manager;
		this.device = device;
	}

	public final void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		try {
			byte[] value = characteristic.getValue();
			// In raw mode, bytes go unparsed to manager.rawBuffer and this buffer is left
			// untouched.
			if (BBDeviceController.rawMode) {
				this.manager.rawBuffer.write(value, 0, value.length);
				return;
			}
			this.buffer.write(value, 0, value.length);
			byte[] data = this.buffer.toByteArray();
			if (this.manager.lengthFramed) {
				// frame length is the second byte plus three
				if (data.length > 1) {
					// The loop condition is checked again after data is refreshed from the buffer.
					// Example: 05 02 AA BB CC DD gives a frame of 2 + 3 = 5 bytes, and DD stays
					// buffered.
					for (; data.length > 1 && (data[1] & 0xFF) + 3 <= data.length; data = this.buffer
							.toByteArray()) {
						byte[] frame = new byte[(data[1] & 0xFF) + 3];
						System.arraycopy(data, 0, frame, 0, frame.length);
						this.manager.handleFrame(frame);
						this.buffer = new ByteArrayOutputStream();
						if (data.length == frame.length) {
							return;
						}
						this.buffer.write(data, frame.length, data.length
								- frame.length);
					}
				}
				return;
			}
			// Either a packet that starts 00 00, followed by a length, or a frame delimited by
			// 0xAA ... 0xBB; the loop runs until no complete unit is left.
			while (data != null) {
				// Fewer than 7 bytes ends the loop in both formats, and the bytes wait for the
				// next notification.
				if (data.length < 7) {
					return;
				}
				if (data[0] == 0 && data[1] == 0) {
					// The length is big-endian in bytes 2 and 3, after which come the body and one
					// check byte. Example: 00 00 00 03 x y z c gives a 7-byte body with the check
					// byte at index 7, so 8 bytes are needed.
					int length = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
					if (data.length >= length + 5) {
						byte[] body = new byte[length + 4];
						System.arraycopy(data, 0, body, 0, body.length);
						// The check byte is the XOR of the body. If it does not match or bytes are
						// missing, the method returns at the end of this branch and the bytes stay
						// buffered.
						if (Checksum.calculate(body) == data[body.length]) {
							this.buffer.reset();
							if (body.length + 1 < data.length) {
								this.buffer.write(data, body.length + 1,
										data.length - body.length - 1);
							}
							byte[] packet = new byte[length + 5];
							System.arraycopy(data, 0, packet, 0, packet.length);
							// wrap in 0xAA ... 0xBB, escaping 0xAA, 0xBB and
							// 0xCC with a leading 0xCC
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							stream.write(170);
							for (int i = 0; i < packet.length; i++) {
								// -86, -69 and -52 are the signed byte values of 0xAA, 0xBB and
								// 0xCC, so a packet byte 0xBB goes out as CC BB, the same framing
								// as the delimited path.
								if (packet[i] == -86 || packet[i] == -69
										|| packet[i] == -52) {
									stream.write(204);
								}
								stream.write(packet[i]);
							}
							stream.write(187);
							this.manager.handleFrame(stream.toByteArray());
							// Continuing with the leftover bytes lets one notification deliver
							// several packets.
							data = this.buffer.toByteArray();
							continue;
						}
					}
					return;
				}
				// skip to the first 0xAA start byte
				int start;
				for (start = 0; start < data.length && data[start] != -86; start++) {
				}
				// Bytes before the start byte are dropped; with no 0xAA at all, the buffer ends up
				// empty.
				if (start > 0) {
					this.buffer.reset();
					this.buffer.write(data, start, data.length - start);
					data = this.buffer.toByteArray();
				}
				boolean frameFound = false;
				for (int end = 1; end < data.length; end++) {
					if (data[end] == -69) {
						// an 0xBB preceded by an odd number of 0xCC is escaped
						int escapes = 0;
						// Example: CC BB has one escape, so the BB is data and scanning goes on;
						// CC CC BB has two, so the BB ends the frame.
						for (int k = end - 1; k >= 0 && data[k] == -52; k--) {
							escapes++;
						}
						if (escapes % 2 == 0) {
							frameFound = true;
							byte[] frame = new byte[end + 1];
							System.arraycopy(data, 0, frame, 0, frame.length);
							this.manager.handleFrame(frame);
							this.buffer = new ByteArrayOutputStream();
							if (data.length == frame.length) {
								// A null data value ends the outer loop, with nothing left
								// buffered.
								data = null;
								break;
							}
							this.buffer.write(data, frame.length, data.length
									- frame.length);
							data = this.buffer.toByteArray();
							break;
						}
					}
				}
				// No unescaped 0xBB yet, so the partial frame stays buffered.
				if (!frameFound) {
					return;
				}
			}
			return;
		} catch (Exception e) {
			// Clearing connected first lets only the first failure start a disconnect, which runs
			// on its own thread rather than the GATT callback thread.
			if (this.manager.connected) {
				this.manager.connected = false;
				new Thread(new BtGattCloseTask(this)).start();
			}
			return;
		}
	}

	public final void onCharacteristicRead(
			BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic,
			int status) {
	}

	public final void onCharacteristicWrite(
			BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic,
			int status) {
		// Wakes the threads waiting for the previous write to finish; the status is not checked.
		synchronized (BluetoothManager.writeLock) {
			BluetoothManager.writeLock.notifyAll();
		}
	}

	public final void onConnectionStateChange(BluetoothGatt gatt,
			int status, int newState) {
		// 2 and 0 are the Android STATE_CONNECTED and STATE_DISCONNECTED values.
		if (newState == 2) {
			// A connect is accepted only in state 4. On success the state becomes 5, and service
			// discovery continues in onServicesDiscovered.
			if (this.manager.state == 4) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					this.manager.connected = true;
					this.manager.setState(5);
					this.manager.connectedDevice = this.device;
					gatt.discoverServices();
					return;
				}
				// A failed connect releases the GATT, clears the link type and reports
				// FAIL_TO_START_BT.
				if (this.manager.bluetoothGatt != null) {
					this.manager.bluetoothGatt.disconnect();
					this.manager.bluetoothGatt.close();
					this.manager.bluetoothGatt = null;
				}
				this.manager.controller.setLinkType(BBDeviceController.ConnectionType.NONE);
				this.manager.setState(0);
				this.manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
				return;
			}
			// A connected report in any other state drops the GATT silently.
			if (this.manager.bluetoothGatt != null) {
				this.manager.bluetoothGatt.disconnect();
				this.manager.bluetoothGatt.close();
				this.manager.bluetoothGatt = null;
			}
			this.manager.setState(0);
			return;
		}
		if (newState == 0) {
			BluetoothGatt held = this.manager.bluetoothGatt;
			if (held != null && held != gatt) {
				// a late report from a GATT that the app ended: the manager's link is another GATT now
				gatt.close();
				return;
			}
			// The raw-mode listener hears of the drop only if the manager was not already in state
			// 0.
			if ((BBDeviceController.rawMode) && (this.manager.state != 0))
				BBDeviceController.instance.onRawModeDisconnected();
			if (held != null) {
				// let go of the GATT first: the host may call this callback again from its disconnect()
				this.manager.bluetoothGatt = null;
				held.disconnect();
			}
			if (this.manager.state == 0) {
				// the host called back from that disconnect(): the link is already ended, closed and reported
				return;
			}
			// the GATT whose link ended is closed here, once, whoever let go of it (close() or the branch above)
			gatt.close();
			// Waking writeLock and disconnectLock lets blocked senders and disconnect waiters
			// return once the link is gone.
			this.manager.dropSession();
			this.manager.connected = false;
			synchronized (BluetoothManager.writeLock) {
				BluetoothManager.writeLock.notify();
			}
			synchronized (this.manager.disconnectLock) {
				this.manager.disconnectLock.notify();
			}
			this.manager.receiveThread = null;
			// Setting state 0 here is what lets a reentrant call from disconnect() stop at the
			// state check above.
			this.manager.setState(0);
			this.manager.controller.notifyBTDisconnectedV4();
		}
	}

	public final void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
	}

	public final void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		// With an MTU request, the method returns here without starting the threads below.
		if ((Build.VERSION.SDK_INT >= 21)
				&& (this.manager.requestMtu)) {
			gatt.requestMtu(64);
			return;
		}
		// Notifications are on: pending retries are cleared, the send and receive threads start,
		// and initializing is set before the first command is written to the device.
		this.manager.retryCount = 0;
		this.manager.pendingCode = -1;
		this.manager.sendThread = new BleSendThread(this.manager, (byte) 0);
		this.manager.sendThread.start();
		this.manager.receiveThread = this.manager.new ReceiveThread();
		this.manager.receiveThread.start();
		this.manager.setInitializing(true);
		this.manager.txCharacteristic.setValue(HexUtil.hexStringToBytes("5507003F0000000101B8"));
		gatt.writeCharacteristic(this.manager.txCharacteristic);
	}

	public final void onMtuChanged(BluetoothGatt gatt,
			int mtu, int status) {
	}

	public final void onReadRemoteRssi(BluetoothGatt gatt,
			int rssi, int status) {
	}

	public final void onReliableWriteCompleted(BluetoothGatt gatt,
			int status) {
	}

	public final void onServicesDiscovered(BluetoothGatt gatt,
			int status) {
		// A missing service, notify characteristic or descriptor, or a refused descriptor write,
		// each leads to the same teardown: link type NONE, FAIL_TO_START_BT, GATT closed and state
		// 0.
		BluetoothGattService service = gatt
				.getService(BluetoothManager.serviceUuid);
		if (service == null) {
			this.manager.controller.setLinkType(BBDeviceController.ConnectionType.NONE);
			this.manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (this.manager.bluetoothGatt != null) {
				this.manager.bluetoothGatt.disconnect();
				this.manager.bluetoothGatt.close();
				this.manager.bluetoothGatt = null;
			}
			this.manager.setState(0);
			return;
		}
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(BluetoothManager.notifyCharacteristicUuid);
		if (characteristic == null) {
			this.manager.controller.setLinkType(BBDeviceController.ConnectionType.NONE);
			this.manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (this.manager.bluetoothGatt != null) {
				this.manager.bluetoothGatt.disconnect();
				this.manager.bluetoothGatt.close();
				this.manager.bluetoothGatt = null;
			}
			this.manager.setState(0);
			return;
		}
		this.manager.rxCharacteristic = characteristic;
		this.manager.txCharacteristic = null;
		// txCharacteristic was cleared just above, so the else branch runs: writes use the
		// characteristic found under characteristicUuid, and gattNoResponse is true.
		if (this.manager.txCharacteristic != null) {
			this.manager.gattNoResponse = false;
		} else {
			this.manager.gattNoResponse = true;
			this.manager.txCharacteristic = service
					.getCharacteristic(BluetoothManager.characteristicUuid);
		}
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(BluetoothManager.clientConfigDescriptorUuid);
		if (descriptor == null) {
			this.manager.controller.setLinkType(BBDeviceController.ConnectionType.NONE);
			this.manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (this.manager.bluetoothGatt != null) {
				this.manager.bluetoothGatt.disconnect();
				this.manager.bluetoothGatt.close();
				this.manager.bluetoothGatt = null;
			}
			this.manager.setState(0);
			return;
		}
		gatt.setCharacteristicNotification(
				characteristic, true);
		// Writing this value makes the device send notifications, which arrive in
		// onCharacteristicChanged; the write's completion comes to onDescriptorWrite.
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// A false result means the write was never started, so no onDescriptorWrite will follow.
		if (!gatt
				.writeDescriptor(descriptor)) {
			this.manager.controller.setLinkType(BBDeviceController.ConnectionType.NONE);
			this.manager.controller.onError(
					BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (this.manager.bluetoothGatt != null) {
				this.manager.bluetoothGatt.disconnect();
				this.manager.bluetoothGatt.close();
				this.manager.bluetoothGatt = null;
			}
			this.manager.setState(0);
		}
	}
}
