package com.bbpos.audio;

/**
 * Turns 16-bit samples into frames. Bits are sent as in AudioConstants: a 0 is one half cycle of
 * the low tone, a 1 two half cycles of the high tone. A frame is a run of 0 bits, a 1 start bit,
 * the bytes most significant bit first, and a 0 stop bit. In SILENCE state a frame ends when the
 * signal stays flat for three bit periods; in LENGTH state it ends as soon as the length its header
 * gives has arrived (4 bytes for an 0xF1 frame, otherwise bytes 2-3 plus 5).
 */
public final class SignalDecoder {
	public enum SignalState {
		SILENCE, LENGTH
	}

	private static final int MAX_DATA = 2048;
	private static final int PREAMBLE_BITS = 8;

	private final SignalState state;
	private final PacketListener[] listeners;
	private final int threshold;
	// Samples between level changes for a 1 half cycle and for a 0; the boundary lies between.
	private final double halfPeriod;
	private final double fullPeriod;
	private final double boundary;

	private int level = 0;
	private int samplesSinceEdge = 0;
	private boolean inFrame = false;
	private int zeroCount = 0;
	private boolean halfPending = false;
	private final byte[] data = new byte[MAX_DATA];
	private int bitCount = 0;
	private byte[] decoded = null;

	public SignalDecoder(SignalState state, int highTone, int sampleRate, int lowTone, PacketListener[] listeners, int threshold) {
		this.state = state;
		this.listeners = listeners;
		this.threshold = threshold;
		this.halfPeriod = sampleRate / (2.0 * highTone);
		this.fullPeriod = sampleRate / (2.0 * lowTone);
		this.boundary = (halfPeriod + fullPeriod) / 2;
	}

	/**
	 * Returns true when this sample completed a frame; getDecodedBytes then hands it out.
	 */
	public final boolean processSample(short sample) {
		samplesSinceEdge++;
		int newLevel = level;
		if (sample > threshold) {
			newLevel = 1;
		} else if (sample < -threshold) {
			newLevel = -1;
		}
		if (newLevel != level && newLevel != 0) {
			boolean wasQuiet = level == 0;
			level = newLevel;
			int interval = samplesSinceEdge;
			samplesSinceEdge = 0;
			if (!wasQuiet && interval <= fullPeriod * 3) {
				return onInterval(interval);
			}
			return false;
		}
		if (level != 0 && samplesSinceEdge > fullPeriod * 3) {
			// The line has gone quiet: a frame in progress ends here.
			level = 0;
			boolean ready = inFrame && state == SignalState.SILENCE && publish();
			restart();
			return ready;
		}
		return false;
	}

	private boolean onInterval(int interval) {
		if (interval < halfPeriod / 2) {
			// Too short for either tone: noise.
			restart();
			return false;
		}
		if (interval >= boundary) {
			if (halfPending) {
				restart();
				return false;
			}
			if (!inFrame) {
				zeroCount++;
				return false;
			}
			return addBit(0);
		}
		if (!halfPending) {
			halfPending = true;
			return false;
		}
		halfPending = false;
		if (!inFrame) {
			// The first 1 after enough 0 bits is the start bit.
			inFrame = zeroCount >= PREAMBLE_BITS;
			zeroCount = 0;
			return false;
		}
		return addBit(1);
	}

	private boolean addBit(int bit) {
		int index = bitCount / 8;
		if (index >= MAX_DATA) {
			return false;
		}
		if (bitCount % 8 == 0) {
			data[index] = 0;
		}
		if (bit == 1) {
			data[index] |= (byte) (0x80 >> (bitCount % 8));
		}
		bitCount++;
		if (state == SignalState.LENGTH && bitCount % 8 == 0 && bitCount / 8 == expectedLength()) {
			boolean ready = publish();
			restart();
			return ready;
		}
		return false;
	}

	private int expectedLength() {
		int count = bitCount / 8;
		if (count >= 1 && data[0] == (byte) 0xF1) {
			return 4;
		}
		if (count >= 4) {
			return ((data[2] & 0xff) << 8 | data[3] & 0xff) + 5;
		}
		return -1;
	}

	private boolean publish() {
		int length = bitCount / 8;
		if (length == 0) {
			return false;
		}
		decoded = new byte[length];
		System.arraycopy(data, 0, decoded, 0, length);
		if (listeners != null) {
			for (PacketListener listener : listeners) {
				listener.onDataReceived();
			}
		}
		return true;
	}

	private void restart() {
		inFrame = false;
		halfPending = false;
		zeroCount = 0;
		bitCount = 0;
	}

	public final byte[] getDecodedBytes() {
		byte[] result = decoded;
		decoded = null;
		return result;
	}
}
