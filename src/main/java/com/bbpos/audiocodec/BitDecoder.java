/*
 * Assembles decoded bits, most significant bit first, into bytes in one of two 2048-byte buffers,
 * and hands each finished frame out as a copy. Callers feed bits through decodeBit and move the
 * DecodeState with setState. In SILENCE mode a frame ends when the state falls from DATA to IDLE.
 * In LENGTH mode it ends when a byte count is reached. The finished buffer is read through
 * getDecodedData while isFrameReady is true, and the other buffer takes new bits meanwhile. The
 * constructor also derives pulse-width thresholds, in samples, from the sample rate and the input
 * bit rate.
 */
package com.bbpos.audiocodec;

final class BitDecoder
{
	private DecodeListener listener[];
	private SignalMode mode;

	private DecodeState state = DecodeState.IDLE;

	/**
	 * bytePos never passes MAX_DATA - 1, so an over-long frame keeps writing its extra bits into
	 * the last byte.
	 */
	private final int MAX_DATA = 2048;

	// two buffers: one is filled while the other holds the last finished frame
	private byte[] data_1 = new byte[MAX_DATA];
	private byte[] data_2 = new byte[MAX_DATA];

	/**
	 * data is the buffer being filled; decodedData is the finished one and stays null until the
	 * first frame completes.
	 */
	private byte[] data = data_1;
	private byte[] decodedData = null;

	/**
	 * bytePos counts the complete bytes in data; len is the byte count of the frame held in
	 * decodedData.
	 */
	private int bytePos = 0;
	private int len = 0;

	/**
	 * In LENGTH mode the first byte of a frame must equal this value, or decoding returns to IDLE.
	 */
	private final int START_SYNC_BYTE = 0;

	private int preambleLen = 0;
	private int preambleCount = 0;

	/**
	 * Mask of the next bit to write within data[bytePos], moving from 0x80 down to 0x01.
	 */
	private byte bit = (byte) 0x80;

	/**
	 * True while decodedData holds a frame not yet fetched; while it is set, a newly ended frame
	 * is not swapped in.
	 */
	private boolean dataReady = false;
	
	/**
	 * Samples per bit, computed as sampleRate / inputRate.
	 */
	private double bitPeriod;
	private double quarterPeriod;
	private double fortyPercentPeriod;
	private double sixtyPercentPeriod;
	private double threeQuarterPeriod;
	private double period125;
	private double period175;
	private double period225;
	private double period6x;
	private int sampleRate;
	private int inputRate;


	protected static final byte[] PREAMBLE_PATTERN = {
		(byte) 0xb7, (byte) 0x41, (byte) 0xb0, (byte) 0x44
	};



	final DecodeState getState()
	{
		return state;
	}

	final SignalMode getMode()
	{
		return mode;
	}

	final double getBitPeriod()
	{
		return bitPeriod;
	}

	final boolean isFrameReady()
	{
		return dataReady;
	}

	final int getInputRate()
	{
		return inputRate;
	}

	final double getQuarterPeriod()
	{
		return quarterPeriod;
	}

	final double getFortyPercentPeriod()
	{
		return fortyPercentPeriod;
	}

	final double getSixtyPercentPeriod()
	{
		return sixtyPercentPeriod;
	}

	final double getThreeQuarterPeriod()
	{
		return threeQuarterPeriod;
	}

	final double getPeriod125()
	{
		return period125;
	}

	final double getPeriod175()
	{
		return period175;
	}

	final double getPeriod225()
	{
		return period225;
	}

	final double getPeriod6x()
	{
		return period6x;
	}



	/**
	 * Timings are computed for 44100 Hz and computed again only when outputRate is exactly 16000.
	 * For example, inputRate 1000 gives a bitPeriod of 44.1 samples, or 16 at 16000 Hz.
	 */
	public BitDecoder(SignalMode mode, int inputRate, int outputRate, DecodeListener listener[])
	{
		this.listener = listener;
		this.mode = mode;
		this.sampleRate = 44100;
		this.inputRate = inputRate;
		this.bitPeriod = (double) this.sampleRate / (double) this.inputRate;
		computeTimings();
		if (outputRate == 16000)
		{
			this.sampleRate = outputRate;
			this.bitPeriod = (double) this.sampleRate / (double) this.inputRate;
			computeTimings();
		}

		reset();
	}

	/**
	 * Allocates fresh buffers, so any unfetched frame is lost and isFrameReady turns false; the
	 * state goes to IDLE without running setState's IDLE handling.
	 */
	final void reset()
	{
		state = DecodeState.IDLE;

		data_1 = new byte[MAX_DATA];
		data_2 = new byte[MAX_DATA];
		data = data_1;
		decodedData = null;

		bytePos = 0;
		len = 0;
		bit = (byte) 0x80;
		dataReady = false;
		preambleCount = 0;
		preambleLen = 0;
	}

	// Shifts one bit into the current byte, most significant bit first.
	final void decodeBit(byte bit)
	{
		// Values other than 0 and 1 leave the current bit as it was, but the mask still advances.
		if (bit == 0)
		{
			data[bytePos] &= (byte) (~this.bit);
		}
		else if (bit == 1)
		{
			data[bytePos] |= this.bit;
		}

		// The shift sign-extends: 0x80 (-128) >> 1 is -64 (0xC0), and masking with 0x7f gives
		// 0x40; without the mask the value would never reach 0.
		this.bit >>= 1;
		this.bit &= (byte) 0x7f;

		if (bytePos < 2)
		{
			if (bytePos != 0)
			{
				if (bytePos == 1)
				{
				}
			}
		}

		// A mask of 0 means eight bits are in, so the byte is complete: the mask restarts and
		// bytePos advances.
		if (this.bit == 0)
		{
			this.bit = (byte) 0x80;

			if (bytePos < MAX_DATA - 1)
				bytePos++;

			// In SILENCE mode a completed byte only advances bytePos; the frame is closed by
			// setState.
			if (mode == SignalMode.SILENCE)
			{
			}
			else if (mode == SignalMode.LENGTH)
			{
				// With no listener array, LENGTH mode neither checks nor ends a frame.
				if (listener == null)
				{
					return;
				}
				// nowData is always the frame's first byte.
				int nowData = data[0] & 0xFF;

				if (bytePos == 1)
				{
					boolean foundStartSyncByte = false;
					for (DecodeListener l : listener)
					{
						if (nowData == START_SYNC_BYTE)
						{
							preambleCount = 0;
							foundStartSyncByte = true;
							break;
						}
					}

					if (!foundStartSyncByte)
					{
						setState(DecodeState.IDLE);
						return;
					}
				}
				else if (bytePos == 4)
				{
					for (DecodeListener l : listener)
					{
						if (nowData == 0)
						{
							preambleLen = 0;
							return;
						}
					}
				}
				else if (bytePos > 4)
				{
					// Once bytePos reaches preambleLen + preambleCount the frame ends: the state
					// goes to IDLE and, if no earlier frame is waiting, the buffers swap and len
					// takes that count.
					if (bytePos < preambleLen + preambleCount)
						return;
					setState(DecodeState.IDLE);

					if (!dataReady)
					{
						if (data == data_1)
						{
							data = data_2;
							decodedData = data_1;
						}
						else
						{
							data = data_1;
							decodedData = data_2;
						}

						dataReady = true;
						bytePos = 0;
						this.bit = (byte) 0x80;
						len = preambleLen + preambleCount;
					}
				}
			}
		}
	}

	/**
	 * Does nothing when the requested state equals the current one.
	 */
	final void setState(DecodeState state)
	{
		DecodeState oldState = this.state;
		if (state != this.state)
		{
			this.state = state;
			if (this.state == DecodeState.IDLE)
			{
				if (mode == SignalMode.SILENCE)
				{
					// The frame closes on the DATA-to-IDLE step and counts only complete bytes:
					// three bytes and five bits give len 3.
					if (oldState == DecodeState.DATA && !dataReady)
					{
						if (data == data_1)
						{
							data = data_2;
							decodedData = data_1;
						}
						else
						{
							data = data_1;
							decodedData = data_2;
						}

						dataReady = true;
						len = bytePos;
						bytePos = 0;
						bit = (byte) 0x80;
					}
				}
				else if (mode == SignalMode.LENGTH)
				{
				}

				bytePos = 0;
				bit = (byte) 0x80;
			}
			else if (this.state == DecodeState.PREAMBLE)
			{
				// Entering PREAMBLE clears dataReady, so an unfetched frame is abandoned, and
				// restarts the byte position and the counters.
				dataReady = false;
				preambleLen = 0;
				preambleCount = 0;
				bytePos = 0;
				bit = (byte) 0x80;
			}
			else if (this.state == DecodeState.DATA)
			{
			}
		}

		if (oldState != this.state)
		{
			if (oldState == DecodeState.IDLE && this.state == DecodeState.PREAMBLE)
			{
			}
			else if (oldState == DecodeState.PREAMBLE && this.state == DecodeState.DATA)
			{
			}
			else if (oldState == DecodeState.DATA && this.state == DecodeState.IDLE)
			{
			}
			else if (oldState == DecodeState.PREAMBLE)
			{
				if (this.state == DecodeState.IDLE)
				{
				}
			}
		}
	}

	/**
	 * Check isFrameReady first: before any frame, decodedData is null and System.arraycopy throws
	 * NullPointerException. Clearing dataReady lets the next finished frame be swapped in.
	 */
	final byte[] getDecodedData()
	{
		byte[] receive = new byte[len];
		System.arraycopy(decodedData, 0, receive, 0, len);
		dataReady = false;
		return receive;
	}




	// Pulse width thresholds, all derived from the bit period in samples.
	private void computeTimings()
	{
		// For example, a bitPeriod of 16 gives 4, 6.4, 9.6, 12, 20, 28, 36 and 96 samples.
		this.quarterPeriod = 0.25 * this.bitPeriod;
		this.fortyPercentPeriod = 0.4 * this.bitPeriod;
		this.sixtyPercentPeriod = 0.6 * this.bitPeriod;
		this.threeQuarterPeriod = 0.75 * this.bitPeriod;
		this.period125 = 1.25 * this.bitPeriod;
		this.period175 = 1.75 * this.bitPeriod;
		this.period225 = 2.25 * this.bitPeriod;
		this.period6x = (double)6 * this.bitPeriod;
	}
}
