package com.bbpos.audiocodec;

/**
 * Whether the OTA controller is present, plus the audio-jack enums that no enum of
 * BBDeviceController or DeviceBridge matches. The other enums the audio-jack classes use are
 * BBDeviceController's (ErrorState = Error, TransactionType2 = TransactionType, CardEntryMode =
 * CheckCardMode, TlvStatus = TerminalSettingStatus, ...) and DeviceBridge.DisplayText.
 */
public final class OtaSupport {
	/**
	 * Every call into the OTA controller is gated on this, so it is only made when that optional
	 * class is on the class path.
	 */
	static boolean enabled = isClassPresent("com.bbpos.bbdevice.ota.BBDeviceOTAController");

	private static boolean isClassPresent(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * How a card was seen by a check-card command. MCR is a magnetic stripe read.
	 */
	public enum CardCheckStatus {
		NONE, TAP_CARD_DETECTED, BAD_SWIPE, MAG_HEAD_FAIL, INSERTED_CARD, NOT_ICC, MCR, MANUAL_PAN_ENTRY
	}

	/**
	 * Result of loading EMV data; only passed on, never compared.
	 */
	public enum EmvResult {
	}

	/**
	 * Key set for the deprecated key load; only passed on, never compared.
	 */
	public enum KeyLoadType {
	}

	/**
	 * Status of an NFC or Felica exchange; only logged.
	 */
	public enum NfcExchangeStatus {
	}
}
