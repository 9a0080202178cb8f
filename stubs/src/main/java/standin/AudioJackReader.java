package standin;

import com.bbpos.audio.AudioConstants;
import com.bbpos.audio.SignalDecoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the card reader's audio-jack modem: the far end of the phone's headset jack. It
 * hears what the phone played (8-bit stereo samples, as AudioTrack got them), decodes the frames
 * with the project's SignalDecoder, hands each to the reader stand-in, and speaks the reader's
 * answer back as tones (16-bit mono samples, as AudioRecord reads them from the microphone), a
 * late answer (a card presented after its check started) as well.
 * Tone format of AudioConstants: 16 zero bits, a 1 start bit, the bytes most significant bit
 * first, a 0 stop bit, then quiet; a 1 is two half cycles of TONE_ONE, a 0 one half cycle of
 * TONE_TWO. A framed answer (AA..BB) is spoken as one burst; bare packets and status frames one
 * burst each, as the jack's receiver takes one packet per burst.
 */
public final class AudioJackReader {
    private static final int RATE = 44100;
    private static final int AMPLITUDE = 20000;

    private final CardReaderStandIn reader;
    private final ConcurrentLinkedQueue<byte[]> microphone = new ConcurrentLinkedQueue<byte[]>();
    private byte[] head;
    private int headPos;

    public AudioJackReader(CardReaderStandIn reader) {
        this.reader = reader;
        reader.joinJack(this::speak);
    }

    /** One tone the phone played; each frame in it is answered. */
    public void played(byte[] tone) {
        SignalDecoder decoder = new SignalDecoder(SignalDecoder.SignalState.SILENCE, AudioConstants.TONE_ONE, RATE,
                AudioConstants.TONE_TWO, null, AudioConstants.TONE_THREE);
        for (int i = 0; i + 1 < tone.length; i += 2) {
            if (decoder.processSample((short) (((tone[i] & 0xff) - 128) * 256))) {
                speak(reader.answer(decoder.getDecodedBytes()));
            }
        }
    }

    private void speak(byte[] answer) {
        int at = 0;
        while (answer != null && at < answer.length) {
            int end = answer.length;
            if (answer[0] != (byte) 0xAA && answer[at] == (byte) 0xF1) {
                end = at + 4;
            } else if (answer[0] != (byte) 0xAA && at + 3 < answer.length) {
                end = at + 5 + ((answer[at + 2] & 0xff) << 8 | answer[at + 3] & 0xff);
            }
            microphone.add(toPcm(Arrays.copyOfRange(answer, at, Math.min(end, answer.length))));
            at = end;
        }
    }

    private static byte[] toPcm(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double[] state = { 0, 1 };
        for (int i = 0; i < 16; i++) {
            bit(out, state, 0);
        }
        bit(out, state, 1);
        for (byte b : frame) {
            for (int mask = 0x80; mask != 0; mask >>= 1) {
                bit(out, state, (b & mask) != 0 ? 1 : 0);
            }
        }
        bit(out, state, 0);
        for (int i = 0; i < 3 * RATE / AudioConstants.TONE_TWO; i++) {
            out.write(0);
            out.write(0);
        }
        return out.toByteArray();
    }

    /** state: fractional sample position, sign of the next half cycle. */
    private static void bit(ByteArrayOutputStream out, double[] state, int bit) {
        for (int half = 0; half < (bit == 1 ? 2 : 1); half++) {
            double length = RATE / (2.0 * (bit == 1 ? AudioConstants.TONE_ONE : AudioConstants.TONE_TWO));
            double end = state[0] + length;
            for (int n = (int) Math.ceil(state[0]); n < end; n++) {
                int value = (int) Math.round(state[1] * AMPLITUDE * Math.sin(Math.PI * (n - state[0]) / length));
                out.write(value);
                out.write(value >> 8);
            }
            state[0] = end;
            state[1] = -state[1];
        }
    }

    /**
     * The microphone: the next spoken samples, or a short quiet when there are none (the pause
     * keeps a recording loop from spinning).
     */
    public synchronized int read(byte[] buffer, int offset, int size) {
        if (head == null || headPos >= head.length) {
            head = microphone.poll();
            headPos = 0;
        }
        if (head == null) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Arrays.fill(buffer, offset, offset + size, (byte) 0);
            return size;
        }
        int n = Math.min(size, head.length - headPos);
        System.arraycopy(head, headPos, buffer, offset, n);
        headPos += n;
        return n;
    }
}
