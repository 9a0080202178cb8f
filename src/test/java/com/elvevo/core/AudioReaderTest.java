package com.elvevo.core;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1, 2, 5 and 7 on the audio route: the plugged-in reader is seen once and its device info read
 * over the bridge's jack link, a token read takes a card swiped after a tap it does not take, a chip
 * sale ends with the host's code and no device error, and the audio auto-config reports its end on
 * the tone route, after which the reader is ready again.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void audioReaderSellsAndAutoConfigures() throws Exception {
        run.connectAudio();
        run.await("onDeviceReady");
        run.present("entry", "tap", "pan", "4761739001010119", "expiry", "2512");
        run.terminal.readSecureCard();
        run.awaitReader("7A ", 1);
        run.present("entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "name", "DOE/JOHN", "serviceCode", "101");
        run.await("onSecureCardRead SWIPED");
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "pin", "1234", "pinSource", "KEYPAD");
        run.hostCode = "D";
        run.sale("12.50");
        run.await("onTransactionFinished D");
        assertFalse(run.events.toString(), run.events.toString().contains("onDeviceError"));
        run.events.clear();
        run.terminal.startAudioAutoConfig();
        run.await("onUserMessage AUTO_CONFIG_COMPLETED");
        run.await("onDeviceReady");
    }
}
