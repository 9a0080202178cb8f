/*
 * Records mono 16-bit PCM on a background thread, turns each little-endian byte pair into a sample
 * for a SignalDecoder, and checks each decoded frame before handing it to a PacketListener.
 * startRecording opens the recorder and starts the reader thread, and stopRecording clears the
 * running flag, joins that thread and releases the recorder, both under a static lock. Frames
 * starting with 0xf1 are handled as command responses. Other frames carry a big-endian length in
 * bytes 2–3, a payload from byte 4 and a trailing checksum. Between beginCapture and endCapture,
 * the raw bytes are also copied aside and returned as samples.
 */
package com.bbpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.Checksum;
import com.bbpos.bbdevice.CommandResponse;
import com.bbpos.bbdevice.DataPacket;
import com.bbpos.bbdevice.DebugLog;
import com.bbpos.bbdevice.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public final class AudioPacketReceiver {

	private static final int rate = 44100;

	protected static final byte[] syncBytes = { 0x56, 0x69, (byte) 0xb5,
			(byte) 0x87 };

	private SignalDecoder decoder;
	private PacketListener listener;
	protected boolean heardReply = false;
	/**
	 * Counts consecutive failed frames and is reset by each good one; COMM_ERROR fires only when
	 * it reaches exactly 3, so a fourth or fifth failure in a row does not report again.
	 */
	protected int errorCount = 0;

	enum ParseStatus {
		SUCCESS, CRC_ERROR, LENGTH_INCORRECT
	}

	public AudioPacketReceiver(PacketListener listener) {
		this.listener = listener;
		resetDecoder();
	}

	/**
	 * Builds a new decoder in the SILENCE state, dropping any partly decoded frame; the reader
	 * thread reads this field for each sample, so a reset while running takes effect at the next
	 * sample.
	 */
	public final void resetDecoder() {
		this.decoder = new SignalDecoder(SignalDecoder.SignalState.SILENCE,
				AudioConstants.TONE_ONE, AudioPacketReceiver.rate,
				AudioConstants.TONE_TWO, null, AudioConstants.TONE_THREE);
	}

	private Thread readerThread;
	private volatile boolean running = false;
	private AudioRecord audioRecord;
	private static final Object lock = new Object();
	/**
	 * Fifty times the platform minimum for this rate and format, giving the recorder room while
	 * the reader thread decodes.
	 */
	private static final int bufferSize = AudioRecord.getMinBufferSize(
			AudioPacketReceiver.rate, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT) * 50;

	protected final boolean isRunning() {
		return this.running;
	}

	public final void startRecording() {

		synchronized (lock) {

			// A second call while running returns at once, so only one recorder and one reader
			// thread exist.
			if (running) {
				return;
			}
			running = true;

			try {
				if (audioRecord != null) {
					audioRecord.stop();
				}
			} catch (Exception e) {
			}

			audioRecord = new AudioRecord(AudioConstants.AUDIO_SOURCE,
					AudioPacketReceiver.rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// Waits 200 ms and then up to 1000 ms more for the recorder to initialise;
			// startRecording is attempted either way, and its IllegalStateException path undoes
			// running and releases the recorder.
			if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				audioRecord.startRecording();
			} catch (IllegalStateException e) {
				running = false;
				audioRecord.release();
				audioRecord = null;
				return;
			}
		}

		readerThread = new Thread(new Runnable() {
			public void run() {
				byte[] data = new byte[4096];
				int read = 0;
				// discard the first bytes read after recording starts
				AudioPacketReceiver.this.skipSamples = (int) (AudioPacketReceiver.rate * 0.6);
				while (AudioPacketReceiver.this.running) {
					read = audioRecord.read(data, 0, data.length);
					if (AudioPacketReceiver.this.skipSamples > 0) {
						AudioPacketReceiver.this.skipSamples -= read;
						continue;
					}
					if (read > 0) {
						if (AudioPacketReceiver.this.recording) {
							AudioPacketReceiver.this.sampleBuffer.write(data,
									0, read);
						}
						// Stopping at read - 1 skips an odd trailing byte, so a sample never pairs
						// bytes from two reads.
						for (int i = 0; i < read - 1; i += 2) {
							short s = (short) (data[i] & 0xff | (data[i + 1] & 0xff) << 8);
							byte[] decoded = null;
							if (decoder.processSample(s)) {
								decoded = decoder.getDecodedBytes();
							}

							if (decoded != null) {
								ParseStatus parseStatus = ParseStatus.SUCCESS;
								// A 0xf1 frame needs four bytes, with byte 3 the checksum of bytes
								// 0–2; anything after byte 3 is cut off.
								if (decoded.length < 4) {
									parseStatus = ParseStatus.LENGTH_INCORRECT;
								} else {
									if (decoded[0] == (byte) 0xf1) {
										byte[] temp = new byte[3];
										System.arraycopy(decoded, 0, temp, 0,
												temp.length);
										if (Checksum.calculate(temp) != decoded[temp.length]) {
											parseStatus = ParseStatus.CRC_ERROR;
										} else {
											temp = new byte[4];
											System.arraycopy(decoded, 0, temp,
													0, temp.length);
											decoded = temp;
										}
									} else {
										if (decoded.length < 5) {
											parseStatus = ParseStatus.LENGTH_INCORRECT;
										} else {
											// For example bytes 2–3 of 0x00 0x03 give length 3, so
											// the frame needs 8 bytes: a 4-byte header, 3 payload
											// bytes and the checksum at index 7.
											int length = (decoded[2] & 0xff) << 8
													| decoded[3] & 0xff;
											if (decoded.length < length + 5) {

												// Only frames starting with 0x51 whose byte 1 has
												// its top bit set get a second try with length one
												// smaller; the checksum must then match at index
												// length + 4.
												if (decoded[0] == (byte) 0x51
														&& (decoded[1] & 0x80) != 0) {
													// retry with the length
													// field reduced by one
													length--;
													if (decoded.length < length + 5) {
														parseStatus = ParseStatus.LENGTH_INCORRECT;
													} else {
														byte[] temp = new byte[length + 5 - 1];
														System.arraycopy(
																decoded, 0,
																temp, 0,
																temp.length);
														if (Checksum.calculate(temp) == decoded[temp.length]) {
															temp = new byte[length + 5];
															System.arraycopy(
																	decoded, 0,
																	temp, 0,
																	temp.length);
															decoded = temp;
														} else {
															parseStatus = ParseStatus.LENGTH_INCORRECT;
														}
													}
												} else {
													parseStatus = ParseStatus.LENGTH_INCORRECT;
												}
											} else {
												byte[] temp = new byte[length + 5 - 1];
												System.arraycopy(decoded, 0,
														temp, 0, temp.length);

												if (Checksum.calculate(temp) != decoded[temp.length]) {
													parseStatus = ParseStatus.CRC_ERROR;
												} else {
													temp = new byte[length + 5];
													System.arraycopy(decoded,
															0, temp, 0,
															temp.length);
													decoded = temp;
												}
											}
										}
									}
								}

								String hex = HexUtil.toHexString(decoded);
								String inMsg = "in: " + hex;
								if (parseStatus == ParseStatus.SUCCESS) {
									inMsg += " (CRC Success)";
								} else {
									// Even failed frames set heardReply when their hex starts with
									// either prefix.
									if (hex.toLowerCase(Locale.ENGLISH)
											.startsWith("4b0000fe")
											|| hex.toLowerCase(
													Locale.ENGLISH).startsWith(
													"0212")) {
										heardReply = true;
									}
									if (parseStatus == ParseStatus.CRC_ERROR) {
										inMsg += " (CRC Error)";
									} else if (parseStatus == ParseStatus.LENGTH_INCORRECT) {
										inMsg += " (Length Incorrect)";
									}
								}
								DebugLog.trace();
								// Fires for every decoded frame, valid or not, before any delivery
								// or error counting.
								listener.onDataReceived();

								if (parseStatus == ParseStatus.SUCCESS) {
									errorCount = 0;

									if (decoded[0] == (byte) 0xf1) {
										listener.onResponse(new CommandResponse(decoded[1],
												decoded[2]));
									} else {
										// Any exception while copying the payload or building the
										// packet is swallowed, so that frame is neither delivered
										// nor counted as an error.
										try {
											byte[] payload = new byte[(decoded[2] & 0xff) << 8
													| decoded[3] & 0xff];
											System.arraycopy(decoded, 4,
													payload, 0, payload.length);

											listener.onPacketReceived(new DataPacket(
													decoded[0],
													decoded[1],
													payload));
										} catch (Exception e) {
										}
									}
								} else {
									// With SUPPRESS_ERRORS set, failed frames are neither counted
									// nor reported.
									if (!AudioConstants.SUPPRESS_ERRORS) {
										errorCount++;
										if (errorCount == 3) {
											listener
													.onEvent(Error.COMM_ERROR,
															"");
										}
									}
								}
							}
						}
					}
				}
			}
		});
		readerThread.start();
	}

	private boolean recording = false;
	/**
	 * Written by the reader thread while recording is true and read back by endCapture.
	 */
	private ByteArrayOutputStream sampleBuffer = new ByteArrayOutputStream();
	private int skipSamples;

	protected final void beginCapture() {
		this.sampleBuffer.reset();
		this.recording = true;
	}

	/**
	 * Rebuilds little-endian samples from the captured bytes; an empty capture gives an empty
	 * array and an odd last byte is dropped.
	 */
	protected final short[] endCapture() {
		short[] result = null;
		this.recording = false;
		byte[] data = this.sampleBuffer.toByteArray();
		this.sampleBuffer.reset();

		result = new short[data.length / 2];
		for (int i = 0; i < data.length - 1; i += 2) {
			result[i / 2] = (short) (data[i] & 0xff | (data[i + 1] & 0xff) << 8);
		}
		return result;
	}

	public final void stopRecording() {

		// Joining inside the lock means a concurrent startRecording cannot open a new recorder
		// until the old reader thread has left its loop, which happens after its current read
		// returns.
		synchronized (lock) {
			this.running = false;
			if (readerThread != null) {
				try {
					readerThread.join();
				} catch (InterruptedException e) {
				}
			}
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (Exception e) {
				}
				audioRecord.release();
				audioRecord = null;
			}
		}
	}
}
