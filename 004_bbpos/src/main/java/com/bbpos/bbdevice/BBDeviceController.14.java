package com.bbpos.bbdevice;
import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Connection mode, controllers and the handler are static, so every instance shares one link and
 * one state.
 */
public class BBDeviceController {
  
  private static Context appContext;
  private static CommandChannel commandBuffer;
  private static BluetoothController bluetoothController;
  private static AudioDetectionReceiver bluetoothReceiver;
  static com.bbpos.bbdevice001.BluetoothController bluetoothController2 = null;
  static com.bbpos.bb03z.AudioController audioController = null;
  static boolean bleConnected = false;
  private static ConnectionType connectionMode;
  private static boolean isListening = false;
  static boolean hasOtaController = false;
  /**
   * Bound to the main looper, so every posted task runs on the main thread.
   */
  static Handler handler = new Handler(Looper.getMainLooper());
  private static ClassLoader classLoader;
	
	enum ConnectionState {
    IDLE,
    CONNECTING,
    DISCONNECTING,
    CONNECTED
	}
	CommandState commandState;
	BluetoothSession btSession;
	
	/**
	 * NONE is the only mode from which a BLE scan or connect proceeds. Every other mode yields
	 * INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
	 */
	enum ConnectionType {
    NONE,
    AUDIO,
    BLUETOOTH_2,
    BLUETOOTH_4,
    SERIAL,
    USB
	}
	
  enum NotifyEvent {
	    /** Notification on Bluetooth v2 disconnected **/
    NotifyOnBTv2Disconnected,
    /** Notification on error **/
    NotifyOnError,
  }
  
  static byte commandPrefix;
	static BBDeviceController instance;
	
	private class AudioDetectionReceiver extends BroadcastReceiver {
    
    private BBDeviceController owner;
    private boolean audioPlugged;
    BBDeviceController logger;
    
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
        int state = intent.getExtras().getInt("state");
        int microphone = intent.getExtras().getInt("microphone");
        // A headset counts as plugged only when both "state" and "microphone" are non-zero, so a
        // plug without a microphone is handled as an unplug and mutes the music stream.
        audioPlugged = (state!=0 && microphone!=0) ? true : false;
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        if (audioPlugged) {
          owner.onAudioDevicePlugged();

          // Per-model amount taken off the maximum music volume. With a maximum of 15 and an
          // offset of 2, the stream is set to 13. Models not listed use the full maximum. The
          // value is final so the delayed tasks below can capture it.
          final int VOLUME_OFF_SET;

          if (android.os.Build.MODEL.equalsIgnoreCase("HTC One")){
            VOLUME_OFF_SET = 4;
          } else if (android.os.Build.MODEL.equalsIgnoreCase("HYUNDAI H6")){
            VOLUME_OFF_SET = 3;
          } else if (android.os.Build.MODEL.equalsIgnoreCase("milestone")||
              android.os.Build.MODEL.equalsIgnoreCase("mb860")||
              android.os.Build.MODEL.equalsIgnoreCase("DROID RAZR")||
              android.os.Build.MODEL.equalsIgnoreCase("droid2")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P3100")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P3110")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P3113")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I8250")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-S5570I")||
              android.os.Build.MODEL.equalsIgnoreCase("ME525+"))  {
            VOLUME_OFF_SET = 2;
          } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")||
              android.os.Build.MODEL.equalsIgnoreCase("Galaxy Nexus")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P7510")||
              android.os.Build.MODEL.equalsIgnoreCase("U9500")||
              android.os.Build.MODEL.equalsIgnoreCase("T9200")||
              android.os.Build.MODEL.equalsIgnoreCase("MT870")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I9300")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I9500")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I9505")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-S7568")||
              android.os.Build.MODEL.equalsIgnoreCase("ZTE N881E")||
              android.os.Build.MODEL.equalsIgnoreCase("XT1058")||
              android.os.Build.MODEL.equalsIgnoreCase("HTC One_M8")){
            VOLUME_OFF_SET = 1;
          } else {
            VOLUME_OFF_SET = 0;
          }
          
          // GT-I8250 also matches the offset-2 list above, so its delayed task lowers the volume
          // by 2.
          if (android.os.Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                // This task runs on the main looper through the static handler, so the 50 ms sleep
                // and the volume change happen on the main thread, after onReceive returns.
                handler.post(new Runnable() {
                  public void run() {
                  try {
                    Thread.sleep(50);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }

                  int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                  volume = volume-VOLUME_OFF_SET;
                  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                  logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + " (2)");
                }
              });
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SPH-D600")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M830")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                // These models get a 300 ms delay on a separate thread, so onReceive returns
                // before the volume is changed.
                new Thread(new Runnable() {
                    public void run() {
                    try {
                      Thread.sleep(300);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }

                    int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volume = volume-VOLUME_OFF_SET;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(2)");
                  }
                }).start();
              } else {
                // On all other models the 50 ms wait blocks the thread running onReceive before
                // the volume is set.
                try {
                  Thread.sleep(50);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }

                int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volume = volume-VOLUME_OFF_SET;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)");
              }
        } else {
          owner.onAudioDeviceUnplugged();

          if (android.os.Build.MODEL.equalsIgnoreCase("SPH-D600")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M830")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                // On unplug these models also get the 300 ms delay on a separate thread. All other
                // models are muted at once.
                new Thread(new Runnable() {
                    public void run() {
                    try {
                      Thread.sleep(300);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
                  }
                }).start();
              } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
              }
        }
      }
    }
    
    private boolean isAudioPlugged() {
      return audioPlugged;
    }
	}
  
  private void stopBtv2() {
    if(connectionMode==ConnectionType.BLUETOOTH_2) {
      // bluetoothController2 is released only when bleConnected is true. The disconnect
      // notification and the reset to NONE happen either way.
      if(bleConnected) {
        bluetoothController2.stop();
        bluetoothController2.release();
        
      }
      bluetoothController.notifyEvent(NotifyEvent.NotifyOnBTv2Disconnected);
      setLinkType(ConnectionType.NONE);
    }
    else if(connectionMode==ConnectionType.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
    }
    else if(connectionMode==ConnectionType.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
    }
    else if(connectionMode==ConnectionType.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
    }
    else {
      onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
    }
  }
	
	
	@Deprecated
  private void scanBtv4(String[] serviceUUIDs, int timeout) {

    // Scanning is allowed only while no link is active. If connectionMode matches none of these
    // values, the call does nothing and reports no error.
    if(connectionMode==ConnectionType.NONE) {
	  	// BLE requires API 18 or higher and the BLE system feature. If either is missing, the call
	  	// reports BTV4_NOT_SUPPORTED and returns before scanning.
	  	if (Build.VERSION.SDK_INT < 18 || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
	  		onError(Error.BTV4_NOT_SUPPORTED,"");
	      return;
	  	}
      bluetoothController.scan(serviceUUIDs, timeout);
    }
    else if(connectionMode==ConnectionType.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while audio is started");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth 2.0 is connected");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth low energy is connected");
    }
    else if(connectionMode==ConnectionType.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while serial is connected");
    }
    else if(connectionMode==ConnectionType.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while USB is connected");
    }
  }
  
  @Deprecated
  private  void startBtv4Scan() {

  	if (Build.VERSION.SDK_INT < 18 || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
  		onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED,"");
      return;
  	}
  	
  	bluetoothController.startScan();
  	// Runs only after the scan has been started.
  	postEmptyTask();
  }

  
  @Deprecated
	private void connectBtv4(BluetoothDevice bleDev) {

		if (connectionMode == BBDeviceController.ConnectionType.NONE) {

			if (Build.VERSION.SDK_INT < 18
					|| appContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE) == false) {
				onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
				return;
			}

			// Link type and CONNECTING are set before scanning and connecting, so a second call
			// made meanwhile sees BLUETOOTH_4 and is rejected.
			this.setLinkType(BBDeviceController.ConnectionType.BLUETOOTH_4);
			this.setConnectionState(BBDeviceController.ConnectionState.CONNECTING);
			
			bluetoothController.startScan();
			bluetoothController.connect(bleDev);
		} else {

			if (connectionMode == BBDeviceController.ConnectionType.AUDIO) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while audio is started");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_2) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
								"Cannot connect bluetooth low energy while bluetooth 2.0 is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_4) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy again while bluetooth low energy is connected");
			} else if (connectionMode == BBDeviceController.ConnectionType.SERIAL) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while serial is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.USB) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while USB is connected");

			}
		}
	}


  public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object finishedSemaphore) {
    DebugLog.log("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + finishedSemaphore);

		if (connectionMode == BBDeviceController.ConnectionType.NONE) {

			if (Build.VERSION.SDK_INT < 18
					|| appContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE) == false) {
				onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
				return;
			}

			// Marks the link as BLUETOOTH_4 before handing over an existing GATT connection and
			// its stream, so later calls see BLE as the active mode.
			setLinkType(BBDeviceController.ConnectionType.BLUETOOTH_4);
			bluetoothController.handleGatt(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, finishedSemaphore);
		} else {

			if (connectionMode == BBDeviceController.ConnectionType.AUDIO) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while audio is started");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_2) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
								"Cannot connect bluetooth low energy while bluetooth 2.0 is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_4) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy again while bluetooth low energy is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.SERIAL) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while serial is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.USB) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while USB is connected");

			}
		}
	}

  public void internalFunction3(String fixedData) {
    DebugLog.log("[BBDeviceController] [internalFunction3] command : " + fixedData);
    // Audio and connected Bluetooth paths pass the string on as is. The null, empty and hex checks
    // below apply only to the packet path.
    if(getConnectionType() == ConnectionType.AUDIO) {
      audioController.sendCommand(fixedData);
      return;
    }
    if (bleConnected) {
      bluetoothController2.sendSPoCCommand(fixedData);
      return;
    }
    
    if (connectionMode==ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged()==false) {
      onNoAudioDeviceDetected();
      return;
    }
    
    if(fixedData==null || fixedData.equals("")) {
      onError(Error.INPUT_INVALID, "");
      return;
    }
    else if(BluetoothUtil.isValidHex(fixedData)==false) {
      onError(Error.INPUT_INVALID, "Invalid HEX string");
      return;
    }
    else {
      
      // The packet payload is the prefix byte followed by the decoded hex. For example, "0102"
      // gives [commandPrefix, 0x01, 0x02], sent with command byte -112.
      ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
      dataBuffer.write(commandPrefix);
      byte[] hexByteArray = HexUtil.hexToBytes(fixedData);
      dataBuffer.write(hexByteArray, 0, hexByteArray.length);
      BaseCommand dp = new DataPacket((byte) -112, dataBuffer.toByteArray());
      // sendCommand returning false is reported as DEVICE_BUSY, and nothing is queued.
      if(sendCommand(dp)==false) {
        onError(Error.DEVICE_BUSY, "");
      }
    }
  }

  public void internalFunction4() {
    DebugLog.log("[BBDeviceController] [internalFunction4]");
    
    if(getConnectionType() == ConnectionType.AUDIO) {
      audioController.cancel();
      return;
    }
    if (bleConnected) {
      bluetoothController2.sendCancel();
      return;
    }
    
    if (connectionMode==ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged()==false) {
      onNoAudioDeviceDetected();
      return;
    }
    
    // The buffer is cleared and isListening is set before the cancel packet goes out, so any reply
    // is read against an empty buffer. The packet is command byte 8 with only the prefix byte as
    // payload. Its send result is not checked.
    commandBuffer.clear();
    isListening = true;
    BaseCommand dp = new DataPacket((byte) 8, new byte[] {commandPrefix});
    sendCommand(dp);
  }
  
  void disconnectBtv4() {
    if(connectionMode==ConnectionType.BLUETOOTH_4) {
  		// The support check comes first even in BLUETOOTH_4 mode. If it fails, the link type stays
  		// BLUETOOTH_4.
  		if (Build.VERSION.SDK_INT < 18 || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
  			onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED,"");
  			return;
  		}
      
      // The second controller is stopped only when bleConnected is true. The BLE controller is
      // always closed, and the mode returns to NONE.
      if(bleConnected) {
        bluetoothController2.stop();
        bluetoothController2.disconnect();
        
      }
  		bluetoothController.close();
      setLinkType(ConnectionType.NONE);
    }
    else if(connectionMode==ConnectionType.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
    }
    else if(connectionMode==ConnectionType.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
    }
    else if(connectionMode==ConnectionType.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
    }
    else {
      onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
    }
  }
  
  public void setDetectAudioDevicePlugged(boolean detect) {
    DebugLog.info("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detect);
    // lazyInit runs before audioController is used, because that field starts out null.
    lazyInit();
    audioController.setDetectEnabled(detect);
  }
  
  public boolean getDetectAudioDevicePlugged() {
    // lazyInit runs before audioController is used, because that field starts out null.
    lazyInit();
    boolean detectEnabled = audioController.isDetectEnabled();
    DebugLog.info("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + detectEnabled);
    return detectEnabled;
  }

  public static Hashtable<String, String> decodeTlv(String tlv) {
    DebugLog.info("[BBDeviceController] [decodeTlv] tlv : " + tlv);
    return TlvDecoder.decode(tlv);
  }

  public static String encodeTlv(Hashtable<String, String> data) {
    DebugLog.info("[BBDeviceController] [encodeTlv] data : " + data);
    // TLV encoding is delegated to the static helper on the bbdevice001 controller.
    return com.bbpos.bbdevice001.BluetoothController.encodeTlv(data);
  }
  
  public static void setDebugLogEnabled(boolean enabled) {
    DebugLog.info("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + enabled);
    // Passes the static instance, which stays null until it is assigned. The audio EMV logging
    // flag is set to match.
    DebugLog.setEnabled(enabled, instance);
    com.bbpos.bb03z.AudioEmvTypes.setLogEnabled(enabled);
  }
  
  public static boolean isDebugLogEnabled() {
    boolean debugLogEnabled = DebugLog.isDebugLogEnabled();
    DebugLog.info("[BBDeviceController] [isDebugLogEnabled] result : " + debugLogEnabled);
    return debugLogEnabled;
  }
  
	 boolean hasLocationPermission()
	{
		// Below API 23 this always returns true. From API 23 on, either coarse or fine location is
		// enough.
		if (Build.VERSION.SDK_INT >= 23){

				//for android 6.0 & upper: either location permission is enough
				if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}

		}
		
		return true;
	}
	
	
	
	 boolean hasBluetoothPermission()
		{
			
			boolean granted = true;
			// Both BLUETOOTH and BLUETOOTH_ADMIN must be granted. Missing either one returns
			// false.
			if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.BLUETOOTH)!=PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
			}
			else if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.BLUETOOTH_ADMIN)!=PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
			}
			
			if (!granted)
			{
				return false;
			}
			
			return true;
		}
	 
	 boolean hasAudioPermission()
	 {
	 	boolean granted = true;
	 	
	 	if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)
	    {
	    	granted = false;
	    }
	 	return granted;
	 }
	 
	 boolean hasBbposPermission(){
	 	
	 	// Below API 21 the custom permission is treated as granted without checking.
	 	if (Build.VERSION.SDK_INT < 21) {
	 				return true;
	 	}
		
		return !(ContextCompat.checkSelfPermission(appContext, "android.permission.BBPOS") != PackageManager.PERMISSION_GRANTED);
	 }


	void forwardToOta(final boolean x, final String y){

		if (hasOtaController){
			// The OTA call runs later on the main thread. Any Throwable it raises is dropped, so
			// the caller never learns of a failure.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null,null).internalFunction1(x, y);
					} catch (Throwable r) {
					}
				}
			});
		}
	
	}


	void resetResponse(String instruction, boolean x) {

		// Command state is always reset before the instruction is sent. The session is cleared
		// only when x is false.
		commandState.reset();
		if (x == false) {
			btSession.clear();
		}
		sendSPoCCommand(instruction);
	}
	
	void sendCommandToPinCvm(Context context, int command,String single_cmd) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException{
		
		// The controller class is looked up through classLoader on every call, so classLoader must
		// be set first. Reflection failures reach the caller as the declared exceptions.
		Class clazz = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
	
		// getInstance is static, so it is invoked with a null receiver. setAccessible allows
		// non-public methods to be called.
		Method method = clazz.getDeclaredMethod("getInstance", Context.class);
		method.setAccessible(true);
		Object instance = method.invoke(null, context);
		
		Method method2 = clazz.getDeclaredMethod("internalFunction2CommandToPinCVM", int.class,String.class);
		method2.setAccessible(true);
		method2.invoke(instance, command,single_cmd);
		
	}
	
	void sendDataToPinCvm(Context context, String developerData) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException{
		
		Class clazz = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
	
		Method method = clazz.getDeclaredMethod("getInstance", Context.class);
		method.setAccessible(true);
		Object instance = method.invoke(null, context);
		Method method2 = clazz.getDeclaredMethod("internalFunction1DataExchangeFromBBDeviceToPinCVM", String.class);
		method2.setAccessible(true);
		method2.invoke(instance, developerData);
	}
  
}
