package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvevo.core.common.enums.CoreCardEntryMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: a card is read for a token without a sale. */
@RunWith(RobolectricTestRunner.class)
public class SecureCardTest {
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void insertedCardGivesChipDataForAToken() throws Exception {
        run.connectBluetooth();
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "name", "DOE/JOHN");
        run.terminal.readSecureCard();
        run.await("onSecureCardRead ICC");
        assertEquals(CoreCardEntryMode.ICC, run.secureCard.getCoreCardEntryMode());
        CoreEmvSecureCard chip = run.secureCard.getCoreTokenMethod().getEmvSecureCard();
        assertEquals("VISA", chip.getCardType());
        assertTrue(chip.getTlvString(), chip.getTlvString().contains("DF79033" + "32E30"));
    }

    @Test
    public void aTokenReadWithATappedCardEnds() throws Exception {
        run.connectBluetooth();
        run.present("entry", "tap", "pan", "4761739001010119", "expiry", "2512");
        run.terminal.readSecureCard();
        run.awaitReader("7A ", 1);
        // tap is not offered for a token: the read waits on, and takes the card once it is inserted
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "name", "DOE/JOHN");
        run.await("onSecureCardRead");
    }
}
