/*
 * Runs the payment core end to end through CoreRun, which owns the AndroidTerminal, the reader,
 * the recorded events and the host's answer. Each sale clears the events, presents a card to the
 * reader as key/value pairs, starts the sale and waits for a named event. Later steps change run's
 * shared state between sales: hostCode sets the host's answer, cardAfter swaps the card when a
 * given event appears, and the reader log is cleared to isolate one job's commands. tearDown
 * prints the reader log and stops the run.
 */
package com.elvevo.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The payment core as an app starts it: new AndroidTerminal(context, settings, currency, mode,
 * listener), connect the reader, then sales and the other jobs. The app's part (CoreRun) answers the
 * online leg with the host's approval or decline, signs when asked, picks the reader by name, and
 * prints what the core reports ("core: ..."). The reader is the card-reader stand-in on the Bluetooth
 * socket (or behind the audio jack) that the real BBDeviceController drives.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCoreExample {
    /**
     * JUnit makes a new instance for each test, so each test gets its own CoreRun.
     */
    private final CoreRun run = new CoreRun();

    @After
    public void tearDown() throws Exception {
        System.out.println("reader got: " + run.reader.log());
        run.stop();
    }

    /**
     * Events are cleared first so that await cannot match an event from an earlier sale.
     */
    private void sale(String title, String amount, String... card) throws Exception {
        System.out.println("== " + title);
        run.events.clear();
        run.present(card);
        run.sale(amount);
        run.await("onTransactionFinished");
    }

    @Test
    public void bluetooth() throws Exception {
        System.out.println("== 1 connect the reader over Bluetooth (scan, pick by name, device info)");
        run.connectBluetooth();

        sale("2 chip sale, PIN on the reader, host approves", "12.50",
                "entry", "insert", "pan", "4761739001010119", "expiry", "2512", "pin", "1234", "pinSource", "KEYPAD");
        // "D" makes the host decline this sale only, and "A" restores approval for the rest.
        run.hostCode = "D";
        sale("2 tap sale, host declines", "3.00", "entry", "tap", "pan", "4761739001010119", "expiry", "2512");
        run.hostCode = "A";

        sale("3 swipe sale, signature", "5.00",
                "entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "serviceCode", "101", "name", "DOE/JOHN");
        // When this user message is seen, the presented card is replaced by the swiped one, so the
        // same sale goes on with the fallback card.
        run.cardAfter.put("onUserMessage NOT_ICC_CARD", new String[] {"entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "serviceCode", "201"});
        sale("3 chip fails, the chip card is swiped as fallback", "5.00", "entry", "notIcc");
        run.cardAfter.put("onUserMessage BAD_SWIPE", new String[] {"entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "serviceCode", "101"});
        sale("3 bad swipe, then a good one", "5.00", "entry", "badSwipe");

        System.out.println("== 4 cancel while waiting for the card");
        run.events.clear();
        // Presenting no card leaves the sale waiting, so there is a wait to cancel.
        run.present();
        run.sale("7.00");
        // Gives the sale time to start waiting for the card before the cancel is sent.
        Thread.sleep(200);
        run.terminal.cancelTransaction();
        run.await("onDeviceError TRANSACTION_CANCELLED");

        System.out.println("== 5 secure card read (token) without a sale: a tapped card is not taken, the card is then inserted");
        run.present("entry", "tap", "pan", "4761739001010119", "expiry", "2512", "name", "DOE/JOHN");
        // Clears the reader log so that the print that follows shows only what readSecureCard
        // asked for.
        run.reader.log().clear();
        run.terminal.readSecureCard();
        // Waits until the reader has logged one command beginning with "7A " before inserting the
        // card.
        run.awaitReader("7A ", 1);
        System.out.println("   the reader was asked for: " + run.reader.log());
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "name", "DOE/JOHN");
        run.await("onSecureCardRead");
        System.out.println("   chip TLV for the token: " + run.secureCard.getCoreTokenMethod().getEmvSecureCard().getTlvString());

        System.out.println("== 6 the card declines after the host approved: the reader's reversal goes to the app");
        run.events.clear();
        run.present("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "cardDecline", "true");
        run.sale("20.00");
        run.await("onReversalRequired");
        System.out.println("   reversal of " + run.reversal.getUniqueRef() + ": " + run.reversal.getReversalData());
        sale("6 the card declines offline: advice to the host", "20.00",
                "entry", "insert", "pan", "4761739001010119", "expiry", "2512", "offlineDecline", "true");
        // The offline-declined sale is the EMV kind, so lastSale is cast to CoreSaleEmv to read
        // its key serial number.
        System.out.println("   the advice's key serial number: " + ((CoreSaleEmv) run.lastSale).getKsn());

        System.out.println("== 7 print two receipts on the reader");
        run.terminal.printReceipts(Arrays.asList("MERCHANT COPY\n".getBytes(StandardCharsets.US_ASCII),
                "CUSTOMER\n".getBytes(StandardCharsets.US_ASCII)));
        // Two receipts, so two commands beginning with "CB " are awaited.
        run.awaitReader("CB ", 2);
    }

    @Test
    public void audio() throws Exception {
        System.out.println("== 1 audio jack: the plugged-in reader is initialised, its device info read over the bridge's jack link");
        run.connectAudio();
        // The reader must be ready before the first sale over the jack.
        run.await("onDeviceReady");
        sale("2 chip sale over the jack, PIN on the reader, host approves", "12.50",
                "entry", "insert", "pan", "4761739001010119", "expiry", "2512", "pin", "1234", "pinSource", "KEYPAD");
        System.out.println("== 7 audio auto-config (the tone route), then the reader is ready again");
        run.events.clear();
        run.terminal.startAudioAutoConfig();
        // The reader becomes ready again only after auto-config has completed, so the two events
        // are awaited in that order.
        run.await("onUserMessage AUTO_CONFIG_COMPLETED");
        run.await("onDeviceReady");
    }
}
