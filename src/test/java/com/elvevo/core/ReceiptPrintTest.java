package com.elvevo.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: two receipts are printed on the reader, each sent when the reader asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void bothReceiptsReachThePrinter() throws Exception {
        run.connectBluetooth();
        run.terminal.printReceipts(Arrays.asList("MERCHANT COPY\n".getBytes(StandardCharsets.US_ASCII),
                "CUSTOMER\n".getBytes(StandardCharsets.US_ASCII)));
        run.awaitReader("CB ", 2);
    }
}
