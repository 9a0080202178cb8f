/*
 * A sale is started over Bluetooth and cancelled by the app before any card is presented; a card
 * presented afterwards must not move the cancelled sale on to its online step.
 */
package com.elvevo.core;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: a sale waiting for the card is cancelled by the app. */
@RunWith(RobolectricTestRunner.class)
public class CancelSaleTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void cancelWhileWaitingForCard() throws Exception {
        run.connectBluetooth();
        run.sale("7.00");
        // Pauses 200 ms between starting the sale and cancelling it, so the cancel arrives while
        // the sale is running.
        Thread.sleep(200);
        run.terminal.cancelTransaction();
        run.await("onDeviceError TRANSACTION_CANCELLED");
        // The card arrives only after the cancel; the 500 ms pause gives any late online step time
        // to appear before the check.
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512");
        Thread.sleep(500);
        assertTrue(run.events.toString(), !run.events.toString().contains("onSaleOnline"));
    }
}
