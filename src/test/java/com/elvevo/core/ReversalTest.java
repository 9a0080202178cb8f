package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvevo.core.common.enums.TransactionType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: the card declines after the host approved, so the reader's reversal data goes to the app
 * instead of a result; a card that declines offline is sent to the host as an offline-decline advice.
 */
@RunWith(RobolectricTestRunner.class)
public class ReversalTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void reversalAfterApprovalAndOfflineDeclineAdvice() throws Exception {
        run.connectBluetooth();
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "cardDecline", "true");
        run.sale("20.00");
        run.await("onUserMessage REVERSAL_ATTEMPTING");
        run.await("onReversalRequired");
        assertEquals("NOMAD", run.reversal.getDeviceName());
        assertTrue(run.reversal.getReversalData().contains("8A023030"));
        assertTrue(run.events.toString(), !run.events.toString().contains("onTransactionFinished"));

        run.events.clear();
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "offlineDecline", "true");
        run.sale("20.00");
        assertEquals("onSaleOnline CoreSaleEmv VISA OFFLINE_DECLINE", run.await("onSaleOnline"));
        assertEquals(TransactionType.OFFLINE_DECLINE, run.lastSale.getTransactionType());
        // the batch data's key serial number goes with the advice
        assertTrue(((CoreSaleEmv) run.lastSale).getKsn().startsWith("FFFF4454000123"));
        assertEquals("onTransactionFinished A", run.await("onTransactionFinished"));
    }
}
