package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3: a stripe card is swiped, signed for and approved; a chip card whose chip fails is swiped
 * as fallback; a bad swipe asks for the card again; a chip card swiped without fallback must be read
 * by its chip.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeSaleTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void swipeFallbackAndBadSwipe() throws Exception {
        run.connectBluetooth();
        run.present("entry", "badSwipe");
        run.cardAfter.put("onUserMessage BAD_SWIPE", new String[] {"entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "serviceCode", "101", "name", "DOE/JOHN"});
        run.sale("5.00");
        run.await("onSignatureRequired CoreSaleTrack");
        assertEquals("onSaleOnline CoreSaleTrack VISA SALE", run.await("onSaleOnline"));
        assertEquals("onTransactionFinished A", run.await("onTransactionFinished"));
        assertEquals("DOE/JOHN", run.lastSale.getCardHolderName());

        run.events.clear();
        run.present("entry", "notIcc");
        run.cardAfter.put("onUserMessage NOT_ICC_CARD", new String[] {"entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "serviceCode", "201"});
        run.sale("5.00");
        assertEquals("onSaleOnline CoreSaleTrack VISA SALE fallback", run.await("onSaleOnline"));
        run.await("onTransactionFinished A");

        run.events.clear();
        run.present("entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "serviceCode", "201");
        run.cardAfter.put("onUserMessage CARD_REQUIRES_CHIP_READ", new String[] {"entry", "insert", "pan", "4761739001010119", "expiry", "2512"});
        run.sale("5.00");
        assertEquals("onSaleOnline CoreSaleEmv VISA SALE", run.await("onSaleOnline"));
        run.await("onTransactionFinished A");
        assertTrue(run.events.toString(), !run.events.toString().contains("fallback"));
    }
}
