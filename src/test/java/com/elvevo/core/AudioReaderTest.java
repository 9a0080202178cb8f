package com.elvevo.core;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 7 on the audio route, as far as it runs: the plugged-in reader is seen and
 * initialised, and the audio auto-config reports its progress and its end.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void pluggedReaderAutoConfigCompletes() throws Exception {
        run.connectAudio();
        run.await("onUserMessage DEVICE_INITIALISING");
        // the jack's receiver skips its first 0.6 s of recording
        Thread.sleep(800);
        run.terminal.startAudioAutoConfig();
        run.await("onUserMessage AUTO_CONFIG_COMPLETED");
    }
}
