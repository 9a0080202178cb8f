/*
 * Drives PartnerEmvSwipeController through Robolectric's audio shadows. Whatever the controller
 * plays on AudioTrack is collected in `played` and decoded back with SignalDecoder. Replies are
 * encoded with AudioCodec.toTone and queued on `microphone`, which the AudioRecord source hands
 * out one chunk per read. A proxy listener records every callback in `calls`, and waitForCall
 * idles the main looper until one of a given name appears. The tests check three things: the frame
 * a sale plays and the card wait its status reply starts, that each route mode's tone still
 * decodes to the same bytes, and that three corrupted replies in a row end in a communication
 * error.
 */
package com.bbpos.audiocodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.audio.AudioConstants;
import com.bbpos.audio.SignalDecoder;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The audio-jack controller over Robolectric's AudioTrack (out) and AudioRecord (in). */
@RunWith(RobolectricTestRunner.class)
public class AudioJackTest {
    /**
     * Each entry is {method name, argument array}. The list is copy-on-write because callbacks
     * arrive from the controller's threads while waitForCall iterates it.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
    /**
     * Holds every byte written to any AudioTrack since the test began, so decode always starts
     * again from the first sample.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Chunks of 16-bit little-endian mono PCM, each at most 4096 bytes, taken by the AudioRecord
     * source in arrival order.
     */
    private final ConcurrentLinkedQueue<byte[]> microphone = new ConcurrentLinkedQueue<byte[]>();

    @After
    public void tearDown() {
        // Both shadows keep static state, so the source and the audio-data listeners are reset
        // after every test.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    private PartnerEmvSwipeControllerListener listener() {
        // Records every call and returns null for all of them. Unlike the listeners in the other
        // test classes, it does not answer Object's own methods itself.
        return (PartnerEmvSwipeControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PartnerEmvSwipeControllerListener.class }, (proxy, method, args) -> {
                    calls.add(new Object[] { method.getName(), args });
                    return null;
                });
    }

    /**
     * Polls 500 times with a 10 ms sleep, so it waits about five seconds plus looper time. The
     * match stays in `calls`, so a second wait for the same name finds the same entry. It returns
     * the whole {name, args} entry, which is why callers index [1] for the arguments.
     */
    private Object[] waitForCall(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " not called; calls: " + calls.size());
    }

    /** Left channel of 8-bit stereo as 16-bit samples. */
    private static short[] toSamples(byte[] tone) {
        short[] samples = new short[tone.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Takes the even byte of each pair (the left channel), centres the unsigned value on
            // 128 and scales it by 256. For example 0xFF gives (255 - 128) * 256 = 32512, and 0x00
            // gives -32768.
            samples[i] = (short) (((tone[2 * i] & 0xff) - 128) * 256);
        }
        return samples;
    }

    private static byte[] decode(short[] samples) {
        // A new decoder for each call, starting in SILENCE at 44100 Hz with the AudioConstants
        // tones. It returns the bytes of the first frame that processSample completes, or null if
        // the samples end first.
        SignalDecoder decoder = new SignalDecoder(SignalDecoder.SignalState.SILENCE, AudioConstants.TONE_ONE, 44100,
                AudioConstants.TONE_TWO, null, AudioConstants.TONE_THREE);
        for (short sample : samples) {
            if (decoder.processSample(sample)) {
                return decoder.getDecodedBytes();
            }
        }
        return null;
    }

    private static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
            // Appends the XOR of all values as a last byte. For example frame(0xF1, 122, 0) is F1
            // 7A 00 8B, since 0xF1 ^ 0x7A ^ 0x00 = 0x8B.
            bytes[values.length] ^= bytes[i];
        }
        return bytes;
    }

    private void listenOnMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                byte[] next = microphone.poll();
                // With nothing queued, the source sleeps 2 ms and fills the whole request with
                // zeros, so recording never blocks and the receiver hears silence between replies.
                if (next == null) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                    }
                    Arrays.fill(buffer, offset, offset + size, (byte) 0);
                    return size;
                }
                // Copies the chunk whole, so the chunk must fit in the buffer from offset onward;
                // speak keeps chunks at 4096 bytes or fewer.
                System.arraycopy(next, 0, buffer, offset, next.length);
                return next.length;
            }
        });
    }

    /** Queues the frame's tone as 16-bit mono microphone input. */
    private void speak(byte[] bytes) {
        // Reuses the playback encoder for the reply, then keeps only the left channel as 16-bit
        // samples.
        short[] answer = toSamples(AudioCodec.toTone(bytes, false, false, true));
        byte[] pcm = new byte[answer.length * 2];
        for (int i = 0; i < answer.length; i++) {
            // Low byte first: a sample of 0x7F00 becomes the bytes 00, 7F.
            pcm[2 * i] = (byte) answer[i];
            pcm[2 * i + 1] = (byte) (answer[i] >> 8);
        }
        for (int i = 0; i < pcm.length; i += 4096) {
            microphone.add(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 4096)));
        }
    }

    @Test
    public void swipeRequestIsPlayedAndTheDeviceAnswerStartsTheWaitForACard() throws Exception {
        // Appends each AudioTrack write to `played`, which the decode loop below reads back.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        listenOnMicrophone();
        Context context = RuntimeEnvironment.getApplication();
        PartnerEmvSwipeController controller = PartnerEmvSwipeController.getInstance(context, listener());

        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1);
        context.sendBroadcast(plug);
        waitForCall("onDevicePlugged");

        controller.startAudio();
        assertTrue(controller.startTransaction("12.5", "0", "840", TransactionType.GOODS));
        // Calling the request hook directly makes the controller play the amount request that
        // startTransaction prepared.
        controller.onRequestSetAmount();

        // Polls for up to about five seconds until the audio played so far holds a complete frame.
        for (int i = 0; i < 500 && decode(toSamples(played.toByteArray())) == null; i++) {
            Thread.sleep(10);
        }
        byte[] sent = decode(toSamples(played.toByteArray()));
        // frame() appends the XOR byte, so the expected array includes the same checksum the
        // controller must have sent.
        assertArrayEquals(frame(122, 0, 0, 15, 0, 0, 0, 0, 0x12, 0x50, 0, 0, 0, 0, 0, 0, 0x08, 0x40, 4), sent);

        // The device's status frame for 122: F1, command, status 0, checksum.
        speak(frame(0xF1, 122, 0));
        // The status reply for command 122 moves the controller into its card wait, which is
        // reported with SWIPE_OR_INSERT.
        Object[] waiting = waitForCall("onCheckCardMode");
        assertEquals(CheckCardMode.SWIPE_OR_INSERT, ((Object[]) waiting[1])[0]);
        controller.deleteController();
    }

    @Test
    public void routeModesChangeTheWaveButItStillDecodes() {
        byte[] data = frame(0x51, 0x80, 0, 2, 0xAB, 0xCD);
        for (AudioDeviceType type : AudioDeviceType.values()) {
            // The route mode is static and is set before each AudioController is built. Every
            // AudioDeviceType's tone must decode back to exactly the same bytes.
            SdkSettings.routeMode = type.ordinal();
            AudioController audio = new AudioController(null);
            byte[] tone = audio.toTone(data, true);
            assertArrayEquals(type.name(), data, decode(toSamples(tone)));
        }
        // Puts route mode 0 back and applies it, then checks that TONE_ONE is 2000 again.
        SdkSettings.routeMode = 0;
        new AudioController(null).applySettings();
        assertEquals(2000, AudioConstants.TONE_ONE);
    }

    @Test
    public void threeBadFramesInARowReportACommunicationError() throws Exception {
        listenOnMicrophone();
        PartnerEmvSwipeController controller = PartnerEmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), listener());
        controller.startAudio();
        // Quiet first: the receiver skips the first 0.6 s it records.
        for (int i = 0; i < 8; i++) {
            // Zero buffers first, each 2048 silent samples, before any tone reaches the receiver.
            microphone.add(new byte[4096]);
        }
        byte[] bad = frame(0xF1, 122, 0);
        // Index 3 is the checksum of the four-byte frame; 0x8B ^ 0x55 = 0xDE, so the XOR check
        // fails.
        bad[3] ^= 0x55;
        // Three bad frames in a row are what produce COMM_ERROR.
        for (int i = 0; i < 3; i++) {
            speak(bad);
        }
        Object[] error = waitForCall("onError");
        assertEquals(Error.COMM_ERROR, ((Object[]) error[1])[0]);
        controller.deleteController();
    }
}
