package com.bbpos.bbdevice;
import android.os.Handler;
import android.os.Looper;
import java.util.Hashtable;

public class BBDeviceController {

    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY,
        QR_CODE
    }

    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW
    }

    /**
     * ConnectionType tells the two Bluetooth variants apart, while ConnectionMode has a single
     * BLUETOOTH value.
     */
    enum ConnectionType {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    public enum ConnectionMode {
        NONE,
        AUDIO,
        BLUETOOTH,
        SERIAL,
        USB
    }

    enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
    }

    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

    public enum VASResult {
        SUCCESS,
        VAS_DATA_NOT_FOUND,
        VAS_DATA_NOT_ACTIVATED,
        USER_INTERVENTION_REQUIRED,
        INCORRECT_COMMAND_DATA,
        UNSUPPORTED_APP_VERSION,
        NON_VAS_CARD_DETECTED
    }

    private static final String LOG_TAG = "[BBDeviceController]";
    static byte commandPrefix;
    /**
     * Bound to the main looper, so every listener callback posted through it runs on the main
     * thread after the calling method has returned. Captured arguments are final for the anonymous
     * Runnable.
     */
    static Handler handler = new Handler(Looper.getMainLooper());

    private static AudioDetectionReceiver bluetoothReceiver;

    /**
     * Static, so one listener receives the callbacks of every controller instance.
     */
    static BBDeviceControllerListener listener;

    static boolean hasOtaController = false;

    com.bbpos.bbdevice.CommandState commandState;
    EventHandler btSession;
    PairingHelper pairingHelper;

    /**
     * Called if the app is waiting for the request approval result.
     *
     * @param resultTable
     *            the result table string.
     */
    void onRequestAdviceProcess(final String resultTable) {
        Logger.debug(LOG_TAG + " [onRequestAdviceProcess] resultTable : " + resultTable);
        commandState.reset();
    }

    /**
     * Called when the reader requests the final confirmation.
     */
    void onRequestFinalConfirm() {
        Logger.debug(LOG_TAG + " [onRequestFinalConfirm]");
        commandState.reset();
        // Called before the listener is notified.
        toSPoCFunctionRandom2MinAttestation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }

        });
    }

    /**
     * Called if the app is waiting for the ID verification result.
     *
     * @param tlv
     *            the tlv string.
     */
    void onRequestVerifyID(final String tlv) {
        Logger.debug(LOG_TAG + " [onRequestVerifyID] tlv : " + tlv);
        commandState.reset();
    }

    /**
     * Called when the reader is waiting for a card.
     * 
     * @param checkCardMode
     *            the card mode.
     */
    void onWaitingForCard(final CheckCardMode checkCardMode) {
        Logger.debug(LOG_TAG + " [onWaitingForCard] checkCardMode : " + checkCardMode);
        commandState.reset();
        toSPoCFunctionRandom2MinAttestation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    /**
     * Called when the reader is waiting for a reprint or for the next print.
     */
    void onWaitingReprintOrPrintNext() {
        Logger.debug(LOG_TAG + " [onWaitingReprintOrPrintNext]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }

        });
    }

    /**
     * Called when the reader is ready to receive print data.
     * 
     * @param index
     *            the print data index.
     * @param isReprint
     *            indicates if this is a reprint.
     */
    void onRequestPrintData(final int index, final boolean isReprint) {
        Logger.debug(LOG_TAG + " [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, isReprint);
            }

        });
    }

    /**
     * Called when the reader's battery is low.
     * 
     * @param batteryStatus
     *            the battery status of the reader.
     */
    void onBatteryLow(final BatteryStatus batteryStatus) {
        Logger.debug(LOG_TAG + " [onBatteryLow] batteryStatus : " + batteryStatus);
        
        // a critically low battery while prefetching device info ends the connection
        if (getConnectionState() == ConnectionState.CONNECTING && btSession.isPrefetchActive()
                && batteryStatus == BatteryStatus.CRITICALLY_LOW) {
            // The state is moved to CONNECTED before the link is stopped, so the stop calls below
            // see a connected link rather than one still connecting.
            setConnectionState(ConnectionState.CONNECTED);
            if (getConnectionMode() == ConnectionMode.BLUETOOTH) {
                btSession.setAborted(true);
                btSession.setErrorMessage("Battery critically low during prefetch device info");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectBTInternal();
                    }
                });
            } else if (getConnectionMode() == ConnectionMode.AUDIO) {
                stopAudio();
            } else if (getConnectionMode() == ConnectionMode.SERIAL) {
                stopSerial();
            } else if (getConnectionMode() == ConnectionMode.USB) {
                stopUsb();
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }

        });
    }

    /**
     * Only logs; the listener is not told.
     */
    void onBTv2DeviceNotFound() {
        Logger.debug(LOG_TAG + " [onBTv2DeviceNotFound]");
    }

    /**
     * Called when an audio device is not detected.
     */
    void onNoAudioDeviceDetected() {
        Logger.debug(LOG_TAG + " [onNoAudioDeviceDetected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }

        });
    }

    /**
     * Called when the reader responds to the deviceHere call.
     *
     * @param isHere
     *            indicates if the device is present.
     */
    void onDeviceHere(final boolean isHere) {
        Logger.debug(LOG_TAG + " [onDeviceHere] isHere : " + isHere);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }

        });
    }

    /**
     * Called when the audio device is plugged in.
     */
    void onAudioDevicePlugged() {
        Logger.debug(LOG_TAG + " [onAudioDevicePlugged]");
        // The command state is cleared only when audio is the active link, so a command on a
        // Bluetooth, serial or USB link is left pending.
        if (getConnectionType() == ConnectionType.AUDIO) {
            commandState.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }

        });
    }

    /**
     * Called when the audio device is unplugged.
     */
    void onAudioDeviceUnplugged() {
        Logger.debug(LOG_TAG + " [onAudioDeviceUnplugged]");
        // As with plugging in, only an audio link's pending command is cleared.
        if (getConnectionType() == ConnectionType.AUDIO) {
            commandState.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }

        });
    }

    /**
     * Called when the session has been initialized.
     */
    void onSessionInitialized() {
        Logger.debug(LOG_TAG + " [onSessionInitialized]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }

        });
    }

    /**
     * Called when the session has failed.
     * 
     * @param sessionError
     *            the specific session error.
     * @param errorMessage
     *            the description of the session error.
     */
    void onSessionError(final SessionError sessionError, final String errorMessage) {
        Logger.debug(LOG_TAG + " [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
        commandState.reset();
        
        // forward the error to the OTA controller
        if (hasOtaController) {
            if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
                forwardToOta(true, "Session not initialized");
            } else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
                forwardToOta(true, "Fimware not supported");
            } else if (sessionError == SessionError.INVALID_SESSION) {
                forwardToOta(true, "Invalid session");
            } else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
                forwardToOta(true, "Invalid Vendor Token");
            }
        }

        // Runs for every session error, after any OTA forwarding and before the listener is
        // notified.
        toSPoCFunctionRandom1Min();
        
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(sessionError, errorMessage);
            }

        });
    }

    /**
     * Called when an error occurs.
     * 
     * @param errorState
     *            the error state.
     * @param errorMessage
     *            the description of the error.
     */
    void onError(final Error errorState, final String errorMessage) {
        handleError(errorState, errorMessage, false);
    }
    
    /**
     * Shared error path. When skipReset is true, the pending command state is kept for every
     * branch after the first check. onError always passes false.
     */
    void handleError(final Error errorState, final String errorMessage, boolean skipReset) {
        // busy or timeout errors of direct SPoC commands only reset the command state
        if ((commandState.getType() == CommandState.CommandType.SEND_COMMAND_SPOC_DIRECTLY || (errorState == Error.DEVICE_BUSY && errorMessage.indexOf("(send command ID : 0CF5") >= 0))
                && (errorState == Error.DEVICE_BUSY || errorState == Error.TIMEOUT)) {
            commandState.reset();
            pairingHelper.cancelPairing();
            return;
        }
        
        // Callers that want the current command to stay pending pass skipReset as true.
        if (!skipReset) {
            commandState.reset();
        }

        // Errors that arrive while the connection is still prefetching device info end the
        // connection attempt instead of being handled as ordinary command errors.
        if (getConnectionState() == ConnectionState.CONNECTING && btSession.isPrefetchActive()) {

            // forward the error to the OTA controller
            if (hasOtaController) {
                if (errorState == Error.FAIL_TO_START_AUDIO) {
                    forwardToOta(true, "Fail to start audio");
                } else if (errorState == Error.FAIL_TO_START_BT) {
                    forwardToOta(true, "Fail to start bluetooth");
                } else if (errorState == Error.FAIL_TO_START_SERIAL) {
                    forwardToOta(true, "Fail to start serial");
                } else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
                    forwardToOta(true, "Pairing error. Incorrect BLE passkey");
                } else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
                    forwardToOta(true, "Pairing error. Already paired with another device");
                } else if (errorState == Error.NFC_NOT_SUPPORTED) {
                    forwardToOta(true, "NFC not supported");
                } else if (errorState == Error.NFC_PERMISSION_DENIED) {
                    forwardToOta(true, "NFC permission denied");
                } else if (errorState == Error.NFC_DISABLED) {
                    forwardToOta(true, "NFC disabled");
                } else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                    forwardToOta(true, "Current APP is not the default NFC service");
                }
            }
            
            // Setup failures return the controller to IDLE with no link, and they are the only
            // prefetch errors the listener hears about. PAIRING_ERROR is not in this list, unlike
            // the list in the branch below.
            if (errorState == Error.USB_DEVICE_NOT_FOUND ||
                    errorState == Error.USB_DEVICE_PERMISSION_DENIED ||
                    errorState == Error.USB_NOT_SUPPORTED ||
                    errorState == Error.BLUETOOTH_PERMISSION_DENIED ||
                    errorState == Error.BTV4_NOT_SUPPORTED ||
                    errorState == Error.FAIL_TO_START_AUDIO ||
                    errorState == Error.FAIL_TO_START_BT ||
                    errorState == Error.FAIL_TO_START_SERIAL ||
                    errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY ||
                    errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE ||
                    errorState == Error.NFC_NOT_SUPPORTED ||
                    errorState == Error.NFC_PERMISSION_DENIED ||
                    errorState == Error.NFC_DISABLED ||
                    errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                setConnectionState(ConnectionState.IDLE);
                setLinkType(ConnectionType.NONE);
                btSession.reset();
                Logger.debug(LOG_TAG + " [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(errorState, errorMessage);
                    }
                });
                return;
            }
            
            // Read before the state and link type are changed below.
            ConnectionMode connectionMode = getConnectionMode();

            // Any other error during prefetch stops the link without posting onError to the
            // listener.
            setConnectionState(ConnectionState.IDLE);
            setLinkType(ConnectionType.NONE);
            btSession.reset();
            if (connectionMode == ConnectionMode.BLUETOOTH) {
                // For Bluetooth the session is marked aborted with a message, and the state is set
                // back to CONNECTED before the posted disconnect runs.
                btSession.setAborted(true);
                btSession.setErrorMessage("Communication error during prefetch device info");
                setConnectionState(ConnectionState.CONNECTED);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectBTInternal();
                    }
                });
            } else if (connectionMode == ConnectionMode.AUDIO) {
                stopAudio();
            } else if (connectionMode == ConnectionMode.SERIAL) {
                stopSerial();
            } else if (connectionMode == ConnectionMode.USB) {
                stopUsb();
            }
        } else {
            // The ordinary path cancels the session for every error, clears the link only for
            // setup failures, and always notifies the listener.
            Logger.debug(LOG_TAG + " [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
            
            // forward the error to the OTA controller
            if (hasOtaController) {
                // Each mapped error reaches the OTA controller with its own text.
                // CMD_NOT_AVAILABLE is reported as the device not supporting OTA. Errors not
                // listed are not forwarded.
                if (errorState == Error.COMM_ERROR) {
                    forwardToOta(true, "Communication error");
                } else if (errorState == Error.CRC_ERROR) {
                    forwardToOta(true, "CRC error");
                } else if (errorState == Error.DEVICE_BUSY) {
                    forwardToOta(true, "Device busy");
                } else if (errorState == Error.INPUT_INVALID) {
                    forwardToOta(true, "Input invalid");
                } else if (errorState == Error.UNKNOWN) {
                    forwardToOta(true, "Unknown");
                } else if (errorState == Error.CMD_NOT_AVAILABLE) {
                    forwardToOta(true, "Device cannot support OTA");
                } else if (errorState == Error.TIMEOUT) {
                    forwardToOta(true, "Device timeout");
                } else if (errorState == Error.FAIL_TO_START_AUDIO) {
                    forwardToOta(true, "Fail to start audio");
                } else if (errorState == Error.FAIL_TO_START_BT) {
                    forwardToOta(true, "Fail to start bluetooth");
                } else if (errorState == Error.FAIL_TO_START_SERIAL) {
                    forwardToOta(true, "Fail to start serial");
                } else if (errorState == Error.PAIRING_ERROR) {
                    forwardToOta(true, "Pairing error");
                } else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
                    forwardToOta(true, "Pairing error. Incorrect BLE passkey");
                } else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
                    forwardToOta(true, "Pairing error. Already paired with another device");
                } else if (errorState == Error.NFC_NOT_SUPPORTED) {
                    forwardToOta(true, "NFC not supported");
                } else if (errorState == Error.NFC_PERMISSION_DENIED) {
                    forwardToOta(true, "NFC permission denied");
                } else if (errorState == Error.NFC_DISABLED) {
                    forwardToOta(true, "NFC disabled");
                } else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                    forwardToOta(true, "Current APP is not the default NFC service");
                }
            }

            btSession.cancelSession();

            // Setup failures leave the controller idle with no link type; other errors keep the
            // connection state as it is.
            if (errorState == Error.USB_DEVICE_NOT_FOUND ||
                    errorState == Error.USB_DEVICE_PERMISSION_DENIED ||
                    errorState == Error.USB_NOT_SUPPORTED ||
                    errorState == Error.BLUETOOTH_PERMISSION_DENIED ||
                    errorState == Error.BTV4_NOT_SUPPORTED ||
                    errorState == Error.FAIL_TO_START_AUDIO ||
                    errorState == Error.FAIL_TO_START_BT ||
                    errorState == Error.FAIL_TO_START_SERIAL ||
                    errorState == Error.PAIRING_ERROR || 
                    errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY ||
                    errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE ||
                    errorState == Error.NFC_NOT_SUPPORTED ||
                    errorState == Error.NFC_PERMISSION_DENIED ||
                    errorState == Error.NFC_DISABLED ||
                    errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                setConnectionState(ConnectionState.IDLE);
                setLinkType(ConnectionType.NONE);
                btSession.reset();
            }
            
            // Only these three errors trigger this call before the listener is notified.
            if (errorState == Error.COMM_LINK_UNINITIALIZED || errorState == Error.PCI_ERROR || errorState == Error.TAMPER) {
                toSPoCFunctionRandom1Min();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorState, errorMessage);
                }

            });
        }
    }

    /**
     * Reports straight to the listener. It does not reset the command state, forward to OTA or
     * touch the session.
     */
    void reportError(final Error errorState, final String errorMessage) {
        Logger.debug(LOG_TAG + " [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorState, errorMessage);
            }

        });
    }

    /**
     * Called when the audio auto config progress updates.
     * 
     * @param percentage
     *            the current auto config progress.
     */
    void onAudioAutoConfigProgressUpdate(final double percentage) {
        Logger.debug(LOG_TAG + " [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(percentage);
            }

        });
    }

    /**
     * Called when the audio auto config completes.
     * 
     * @param isDefaultSettings
     *            whether these are the default settings.
     * @param autoConfigSettings
     *            the auto config settings.
     */
    void onAudioAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
        Logger.debug(LOG_TAG + " [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
            }

        });
    }

    /**
     * Called when the audio auto config aborts.
     * @param autoConfigError 
     *            the error associated with the failed audio auto config.
     */
    void onAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
        Logger.debug(LOG_TAG + " [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(autoConfigError);
            }

        });
    }

    /**
     * clearPendingCommand, abortPendingCommand and resetPendingCommand all do the same reset.
     */
    void clearPendingCommand() {
        commandState.reset();
    }

    void abortPendingCommand() {
        commandState.reset();
    }

    /**
     * Called when the device is about to turn off.
     */
    void onPowerDown() {
        Logger.debug(LOG_TAG + " [onPowerDown]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }

        });
    }

    /**
     * Called when the device power button is pressed
     */
    void onPowerButtonPressed() {
        Logger.debug(LOG_TAG + " [onPowerButtonPressed]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }

        });
    }

    /**
     * Called when the device is reset.
     */
    void onDeviceReset() {
        Logger.debug(LOG_TAG + " [onDeviceReset]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }

        });
    }

    /**
     * Called when the device is about to enter standby mode.
     */
    void onEnterStandbyMode() {
        Logger.debug(LOG_TAG + " [onEnterStandbyMode]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }

        });
    }

    /**
     * Called when the app needs to disconnect with the reader.
     */
    void onRequestDisconnect() {
        Logger.debug(LOG_TAG + " [onRequestDisconnect]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The link type is read when the posted task runs on the main thread, not when the
                // request arrives. Both Bluetooth variants use the same disconnect, and NONE does
                // nothing.
                if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionType() == ConnectionType.AUDIO) {
                    stopAudio();
                } else if (getConnectionType() == ConnectionType.SERIAL) {
                    stopSerial();
                } else if (getConnectionType() == ConnectionType.USB) {
                    stopUsb();
                }
            }

        });
    }

//////////////////////////////////////// NFC ////////////////////////////////////////

    /**
     * Callback to get the result of the NFC data exchange
     * @param isSuccess
     *            indicates if the exchange was successful.
     * @param data
     *            is the exchange data.
     */
    void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.debug(LOG_TAG + " [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(isSuccess, data);
            }

        });
    }

    /**
     * Callback to get the result of the NFC card detection
     * @param nfcDetectCardResult
     *            the result of the card detection.
     * @param data
     *            the return data.
     */
    void onReturnNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> data) {
        Logger.debug(LOG_TAG + " [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
            }

        });
    }

    /**
     * Returns the result of the LED control.
     * 
     * @param isSuccess
     *            the success status of the LED control.
     * @param errorMessage
     *            the message of the LED control result.
     */
    void onReturnControlLEDResult(final boolean isSuccess, final String errorMessage) {
        Logger.debug(LOG_TAG + " [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + errorMessage);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(isSuccess, errorMessage);
            }

        });
    }

//////////////////////////////////////// VAS ////////////////////////////////////////
    
    /**
     * Returns the result of a VAS request
     * 
     * @param result
     *            the result of the VAS request.
     * @param data
     *            the return data.
     */
    public void onReturnVasResult(final VASResult result, final Hashtable<String, Object> data) {
        Logger.debug(LOG_TAG + " [onReturnVasResult] result : " + result + ", data : " + data);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(result, data);
            }

        });
    }

    /**
     * Called when the app needs to start EMV transaction.
     */
    void onRequestStartEmv() {
        Logger.debug(LOG_TAG + " [onRequestStartEmv]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }

        });
    }

    /**
     * Resets the command state.
     */
    void resetPendingCommand() {
        commandState.reset();
    }
}
