/*
 * Runs two sales over Bluetooth: an inserted card with keypad PIN that the host approves with code
 * A, then a tapped card that the host declines with code D. The first sale checks the summed
 * amount sent to the reader and a tag in the sale's TLV data.
 */
package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: a chip sale with the PIN on the reader's keypad is approved; a tapped sale is declined by the host. */
@RunWith(RobolectricTestRunner.class)
public class ChipAndTapSaleTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void insertApprovedThenTapDeclined() throws Exception {
        run.connectBluetooth();
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "pin", "1234", "pinSource", "KEYPAD");
        // The two amounts are added, 10.00 plus 2.50, which is why the reader's log must show
        // amount=12.50.
        run.sale("10.00", "2.50");
        assertEquals("onSaleOnline CoreSaleEmv VISA SALE", run.await("onSaleOnline"));
        assertEquals("onTransactionFinished A", run.await("onTransactionFinished"));
        assertTrue(run.reader.log().toString(), run.reader.log().toString().contains("amount=12.50"));
        assertTrue(((CoreSaleEmv) run.lastSale).getTlvString().contains("DF7807FFFF4454000123"));

        // Events are cleared so the awaits below cannot match callbacks from the first sale.
        run.events.clear();
        // The host now answers D, so the tapped sale finishes declined, with TAP in its online
        // report.
        run.hostCode = "D";
        run.present("entry", "tap", "pan", "4761739001010119", "expiry", "2512");
        run.sale("3.00");
        assertEquals("onSaleOnline CoreSaleEmv VISA SALE TAP", run.await("onSaleOnline"));
        assertEquals("onTransactionFinished D", run.await("onTransactionFinished"));
    }
}
