package com.elvevo.core;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the reader is found by a scan, picked by name, connected and reported ready with its device info. */
@RunWith(RobolectricTestRunner.class)
public class ConnectReaderTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void bluetoothReaderIsReadyWithItsDeviceInfo() throws Exception {
        run.connectBluetooth();
        String ready = run.await("onDeviceReady");
        assertTrue(run.events.contains("onSelectBluetoothRequired [Reader 4454]"));
        assertTrue(ready, ready.contains("connectionType=BLUETOOTH") && ready.contains("bluetoothAddress=" + CoreRun.ADDRESS)
                && ready.contains("pinKsn=FFFF4454000123"));
    }
}
