package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import com.bbpos.bb03z.AudioController;
import java.util.Arrays;

/**
 * This object is a helper class that processes all the communication with the device
 * and listens for message from the device.
 */
public class BBDeviceController {

	/**
	 * Progress of the current link. CONNECTING blocks the USB and Bluetooth stop and disconnect
	 * calls.
	 */
	enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	};

	/**
	 * The active link. NONE is the only mode from which a start, scan or connect may proceed, so
	 * at most one link is active at a time.
	 */
	enum ConnectionType {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	};

	/**
	 * The mode is static, so it is shared by every instance in the process.
	 */
	private static ConnectionType connectionMode;
	static AudioController audioController = null;
	static AudioHelper audioHelper = null;

	private static BluetoothController bluetoothController;
	BluetoothSession btSession;
	BtLeSession btLeSession;

	private static Context appContext;

	/**
	 * Set to an empty array when USB starts.
	 */
	static byte[] firmwareVersion = null;
	/**
	 * Shared instance, handed to AudioHelper when audio starts.
	 */
	static BBDeviceController instance;

	/**
	 * Start audio.
	 * 
	 * @see #stopAudio()
	 */
	public void startAudio() {
		DebugLog.info("[BBDeviceController] [startAudio]");
		DebugLog.info("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		// The permission check comes before any mode check, so a denied permission leaves the mode
		// unchanged.
		if (!hasAudioPermission()) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionType.NONE) {
			// The mode is switched to AUDIO before the audio objects are prepared, so any further
			// start or connect call is rejected from this point on.
			setLinkType(ConnectionType.AUDIO);
			// audioHelper is created once and kept across start and stop cycles; stopAudio does
			// not clear it.
			if (audioHelper == null) {
				audioHelper = new AudioHelper(instance);
			}

			lazyInit();

			audioController.startAudio();
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
		}
	}

	/**
	 * Stop audio.
	 * 
	 * @see #startAudio()
	 */
	public void stopAudio() {
		DebugLog.info("[BBDeviceController] [stopAudio]");
		if (!hasAudioPermission()) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionType.AUDIO) {
			// The session is reset before audio is stopped, and the mode goes back to NONE last,
			// which allows a new start afterwards.
			audioController.resetSession();
			audioController.stopAudio();
			setLinkType(ConnectionType.NONE);
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionType.NONE) {
			// NONE is reported as an uninitialised link, while other modes are reported as the
			// wrong mode.
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	/**
	 * Start USB by connecting USB.
	 * 
	 * @see #stopUsb()
	 */
	public void startUsb() {
		DebugLog.info("[BBDeviceController] [startUsb]");
		DebugLog.info("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		// USB needs API 15 or later and the USB host feature. Otherwise USB_NOT_SUPPORTED is
		// raised whatever the current mode is.
		if (Build.VERSION.SDK_INT >= 15 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionType() == ConnectionType.NONE) {
				setLinkType(ConnectionType.USB);
				// Mode and state are recorded before disconnect() and connect() run, so both run
				// with USB already selected. firmwareVersion is emptied so no value from an
				// earlier link remains.
				setConnectionState(ConnectionState.CONNECTING);
				firmwareVersion = new byte[0];
				disconnect();
				connect();
			} else if (connectionMode == ConnectionType.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
			} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
			} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
			} else if (connectionMode == ConnectionType.USB) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
			} else if (connectionMode == ConnectionType.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
			}
		} else {
			onError(Error.USB_NOT_SUPPORTED, "");
		}
	}

	/**
	 * Stop USB by disconnecting USB.
	 * 
	 * @see #startUsb()
	 */
	public void stopUsb() {
		DebugLog.info("[BBDeviceController] [stopUsb]");
		if (Build.VERSION.SDK_INT >= 15 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionType() == ConnectionType.USB) {
				// Stopping is refused while CONNECTING; only an established or idle USB link is
				// disconnected.
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				} else {
					disconnect();
				}
			} else if (connectionMode == ConnectionType.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
			} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
			} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
			} else if (connectionMode == ConnectionType.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
			} else if (connectionMode == ConnectionType.NONE) {
				onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
			}
		} else {
			onError(Error.USB_NOT_SUPPORTED, "");
		}
	}

	/**
	 * Scan for BTv2 devices, and for BTv4 devices where Bluetooth low energy is supported.
	 * 
	 * @param deviceName device name prefixes to scan for.
	 * @param scanTimeout the scan timeout; a negative value is treated as 0.
	 */
	public void startBTScan(String [] deviceName, int scanTimeout) {
		DebugLog.info("[BBDeviceController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceName) + ", scanTimeout : " + scanTimeout);
		// The Bluetooth permission is checked before the location permission, so a caller missing
		// both sees only the Bluetooth error.
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		} else if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED,"android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		if (connectionMode == ConnectionType.NONE) {
			// A negative timeout is clamped to 0 before it reaches either scanner.
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}

			// BTv2 scanning always runs. BTv4 scanning is added only on API 18 or later with the
			// LE feature, using the same prefixes and timeout.
			scanBtv2(deviceName, scanTimeout);

			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				scanBtv4(deviceName, scanTimeout);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}

	private void scanBtv2(String [] deviceNamePrefix, int scanTimeout) {
		// Callers check for NONE before calling, so on that path only this first branch runs.
		if (connectionMode == ConnectionType.NONE) {
			bluetoothController.startScan(deviceNamePrefix, scanTimeout);
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
		}

	}

	/**
	 * Stop scanning for BTv2 and BTv4 devices.
	 */
	public void stopBTScan() {
		DebugLog.info("[BBDeviceController] [stopBTScan]");
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		} else if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED,"android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		if (connectionMode == ConnectionType.NONE) {
			stopBtv2Scan();

			// The BTv4 scan is stopped under the same API and feature condition that started it.
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				stopBtv4Scan();
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}

	/**
	 * Listeners are notified only after the controller has been told to stop.
	 */
	private void stopBtv2Scan() {
		bluetoothController.stopScan();
		notifyBTScanStopped();
	}

	/**
	 * Connect to the specified BT device.
	 *
	 * @param bluetoothDevice the device to connect.
	 * @see #disconnectBT()
	 */
	public void connectBT(BluetoothDevice bluetoothDevice) {
		DebugLog.info("[BBDeviceController] [connectBT] bluetoothDevice : " + BluetoothUtil.describeDevice(bluetoothDevice));
		DebugLog.info("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE + ", API version : " + buildVersionString());

		// An empty address means no stored address is applied to btSession.
		connectBTDevice(bluetoothDevice, "");
	}

	void connectBTDevice(BluetoothDevice bluetoothDevice, String address) {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionType.NONE) {
			// Scanning is stopped and both sessions are reset before the transport is picked,
			// because either session may be the one used next.
			bluetoothController.stopScan();
			btLeSession.reset();
			btSession.reset();

			// The address is applied only when it is non-null and non-empty. connectBT always
			// passes "", so the public path never enables btSession this way.
			if (address != null && !address.equalsIgnoreCase("")) {
				btSession.setEnabled(true);
				btSession.setAddress(address);
			}

			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {}

			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// The transport is chosen from the device type reported by the platform. Classic,
				// dual-mode and unknown types all go over BTv2; only an LE-only device can end up
				// on BTv4.
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					connectBtv2Device(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					// prefer a matching BTv2 device; fall back to BTv4 only when none is found
					BluetoothDevice matchedBTv2Device = bluetoothController.findBondedDevice(bluetoothDevice);

					// When no bonded BTv2 counterpart is found, the LE device itself is connected
					// over BTv4.
					if (matchedBTv2Device == null) {
						connectBtv4(bluetoothDevice);
					} else {
						connectBtv2Device(matchedBTv2Device);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					connectBtv2Device(bluetoothDevice);
				} else {
					connectBtv2Device(bluetoothDevice);
				}
			} else {
				/* BTv4 not supported */
				connectBtv2Device(bluetoothDevice);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Link type and CONNECTING state are set before the controller connects. From here on, every
	 * other start or connect call is rejected until the mode returns to NONE.
	 */
	private void connectBtv2Device(BluetoothDevice bluetoothDevice) {
		if (connectionMode == ConnectionType.NONE) {
			setLinkType(ConnectionType.BLUETOOTH_2);
			setConnectionState(ConnectionState.CONNECTING);
			bluetoothController.connect(bluetoothDevice);
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
		}
	}

	/**
	 * Connect to the specified BTv2 device with bluetoothSocket.
	 * 
	 * @param bluetoothDevice the device to connect.
	 * @param bluetoothSocket to connect to.
	 * @see #disconnectBT()
	 * @see #startBTScan(java.lang.String[], int)
	 */
	public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		DebugLog.debug("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);
		// This path sets the link type to BLUETOOTH_2 but does not set the connection state to
		// CONNECTING, unlike connectBtv2Device.
		if (connectionMode == ConnectionType.NONE) {
			setLinkType(ConnectionType.BLUETOOTH_2);
			bluetoothController.connectWithSocket(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Disconnect bluetooth (both BTv2 and BTv4) device.
	 * 
	 * @see #connectBT(android.bluetooth.BluetoothDevice)
	 */
	public void disconnectBT() {
		DebugLog.info("[BBDeviceController] [disconnectBT]");
		disconnectBTInternal();
	}

	/**
	 * Shared disconnect logic without the log line; the public disconnectBT only adds logging in
	 * front of it.
	 */
	public void disconnectBTInternal() {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionType.BLUETOOTH_2) {
			// Disconnecting is refused while the link is still CONNECTING; the caller must wait
			// for the attempt to finish.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
			} else {
				stopBtv2();
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			// On devices without API 18 or the LE feature, a BLUETOOTH_4 mode falls through here
			// with no disconnect and no error.
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
				} else {
					disconnectBtv4();
				}
			}
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}


}
