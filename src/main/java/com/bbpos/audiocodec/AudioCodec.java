package com.bbpos.audiocodec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.bbpos.audio.AudioConstants;
import com.bbpos.audio.SignalDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Byte modem over the audio jack for DeviceBridge's audio link: send plays bytes as tones, and
 * the bytes decoded from the microphone can be read from getInputStream, one frame after the
 * other. The tone format is SignalDecoder's (see AudioConstants): 8-bit stereo at 44.1 kHz out,
 * 16-bit mono in.
 */
public final class AudioCodec {
	private static final int SAMPLE_RATE = 44100;
	private static final int PREAMBLE_BITS = 16;
	private static final int AMPLITUDE = 100;
	private static final Object playLock = new Object();

	private AudioRecord audioRecord;
	private Thread readerThread;
	private volatile boolean running = false;
	private PipedInputStream input;
	private PipedOutputStream output;

	public AudioCodec(Context context) {
	}

	/**
	 * Plays the bytes on a worker thread; plays never overlap.
	 */
	public final void send(byte[] frame) {
		final byte[] tone = toTone(frame, false, false, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(tone);
			}
		}).start();
	}

	/**
	 * Starts recording on first use.
	 */
	public final synchronized PipedInputStream getInputStream() throws IOException {
		if (input == null) {
			input = new PipedInputStream(4096);
			output = new PipedOutputStream(input);
		}
		if (!running) {
			startRecording();
		}
		return input;
	}

	public final synchronized void restart() {
		stop();
		startRecording();
	}

	/**
	 * Stops recording and waits for the reader to leave its loop.
	 */
	public final synchronized void stop() {
		running = false;
		if (readerThread != null) {
			try {
				readerThread.join();
			} catch (InterruptedException e) {
			}
			readerThread = null;
		}
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (Exception e) {
			}
		}
	}

	public final synchronized void release() {
		stop();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
		}
	}

	private void startRecording() {
		if (audioRecord == null) {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 10;
			audioRecord = new AudioRecord(AudioConstants.AUDIO_SOURCE, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
		}
		audioRecord.startRecording();
		running = true;
		final SignalDecoder decoder = new SignalDecoder(SignalDecoder.SignalState.SILENCE, AudioConstants.TONE_ONE,
				SAMPLE_RATE, AudioConstants.TONE_TWO, null, AudioConstants.TONE_THREE);
		readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data = new byte[4096];
				while (running) {
					int read = audioRecord.read(data, 0, data.length);
					// Little-endian sample pairs; an odd trailing byte is dropped.
					for (int i = 0; i < read - 1; i += 2) {
						short sample = (short) (data[i] & 0xff | (data[i + 1] & 0xff) << 8);
						if (decoder.processSample(sample)) {
							byte[] frame = decoder.getDecodedBytes();
							try {
								output.write(frame);
								output.flush();
							} catch (IOException e) {
								running = false;
							}
						}
					}
				}
			}
		});
		readerThread.start();
	}

	/**
	 * Plays 8-bit stereo samples and returns when they have been played.
	 */
	static void play(byte[] tone) {
		synchronized (playLock) {
			int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT), tone.length);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT, size, AudioTrack.MODE_STATIC);
			try {
				track.write(tone, 0, tone.length);
				track.play();
				// 8-bit stereo at 44.1 kHz plays 88200 bytes a second.
				Thread.sleep((long) Math.ceil(1000.0 * tone.length / (SAMPLE_RATE * 2.0)));
				track.stop();
			} catch (Exception e) {
			} finally {
				track.release();
			}
		}
	}

	/**
	 * Frame bytes as SignalDecoder reads them: 0 bits, a 1 start bit, the bytes most significant
	 * bit first and a 0 stop bit, then quiet. A 0 is one half cycle of TONE_TWO, a 1 two half
	 * cycles of TONE_ONE. inverted flips the wave, differential plays the right channel as the
	 * negative of the left, and without bothChannels the right channel stays silent.
	 */
	static byte[] toTone(byte[] frame, boolean inverted, boolean differential, boolean bothChannels) {
		ToneWriter writer = new ToneWriter(inverted ? -1 : 1, differential, bothChannels);
		for (int i = 0; i < PREAMBLE_BITS; i++) {
			writer.bit(0);
		}
		writer.bit(1);
		for (byte b : frame) {
			for (int mask = 0x80; mask != 0; mask >>= 1) {
				writer.bit((b & mask) != 0 ? 1 : 0);
			}
		}
		writer.bit(0);
		// Three low-tone half cycles of quiet let the receiver see the frame end.
		for (int i = 0; i < 3 * SAMPLE_RATE / (2 * AudioConstants.TONE_TWO); i++) {
			writer.out.write(128);
			writer.out.write(128);
		}
		return writer.out.toByteArray();
	}

	private static final class ToneWriter {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fractional sample position, so the timing does not drift, and the sign of the next half
		// cycle.
		private double position = 0;
		private int sign;
		private final boolean differential;
		private final boolean bothChannels;

		ToneWriter(int sign, boolean differential, boolean bothChannels) {
			this.sign = sign;
			this.differential = differential;
			this.bothChannels = bothChannels;
		}

		void bit(int bit) {
			if (bit == 1) {
				halfCycle(AudioConstants.TONE_ONE);
				halfCycle(AudioConstants.TONE_ONE);
			} else {
				halfCycle(AudioConstants.TONE_TWO);
			}
		}

		private void halfCycle(int tone) {
			double length = SAMPLE_RATE / (2.0 * tone);
			double end = position + length;
			for (int n = (int) Math.ceil(position); n < end; n++) {
				int value = (int) Math.round(sign * AMPLITUDE * Math.sin(Math.PI * (n - position) / length));
				out.write(128 + value);
				out.write(bothChannels ? 128 + (differential ? -value : value) : 128);
			}
			position = end;
			sign = -sign;
		}
	}
}
