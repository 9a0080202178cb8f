/*
 * Exercises NfcApi with a recording listener from ContactlessTest. Every request is a Hashtable
 * that carries an nfcCardType entry beside its own keys. The test first checks that a short card
 * wait times out and a cancelled wait reports cancellation. It then runs a MasterCard sale that
 * asks for a PIN and is approved, and a Visa sale that goes online in the clear and is declined.
 */
package com.selderix.i9000s.api.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.SelderixDeviceController.NfcCardType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NfcApiTest {
    @Rule
    public TemporaryFolder keyDir = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("selderix.keydir");
        System.clearProperty("selderix.card");
    }

    @Test
    public void masterCardAndVisaSalesReportToTheListener() throws Exception {
        System.setProperty("selderix.keydir", keyDir.getRoot().getPath());
        Events events = new Events();
        // Keys are injected through a controller, while the NFC calls below go through a separate
        // NfcApi object.
        events.injectKeys(events.controller());
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        NfcApi nfc = new NfcApi((NfcLister) ContactlessTest.proxy(NfcLister.class, heard));
        nfc.clearAID(NfcCardType.MasterCard);
        Hashtable<String, Object> mc = Events.mcAid("A0000000041010", "000000000000", "000000001000", "000000030000");
        mc.put("nfcCardType", NfcCardType.MasterCard);
        nfc.updateAID(mc);
        nfc.updateAID(table(NfcCardType.VisaCard, "ApplicationIdentifier", "A0000000031010",
                "TerminalTransactionQualifiers", "36004000", "TransactionLimit", "000000100000", "FloorLimit", "000000000000",
                "CvmRequiredLimit", "000000050000", "LimitSwitch", "FE00", "EmvTerminalFloorLimit", "00000000"));

        // No card property is set yet, so the 200 ms wait ends in a timeout, and the 3000 ms wait
        // is ended only by the cancel.
        nfc.checkCard(NfcCardType.MasterCard, 200);
        assertEquals("onTimeoutNFC {}", heard.poll(3, TimeUnit.SECONDS));
        nfc.checkCard(NfcCardType.VisaCard, 3000);
        nfc.cancelCheckCard(NfcCardType.VisaCard);
        assertEquals("onCanceledNFC {}", heard.poll(3, TimeUnit.SECONDS));

        System.setProperty("selderix.card", "type=RF;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD");
        sale(nfc, heard, NfcCardType.MasterCard, 5000);
        // The amount 5000 is above the third limit given to mcAid (1000), so a PIN is requested
        // before the online step.
        assertEquals("requestImportPinNFC {lasttimeFlag=0, type=1, amt=PIN}", heard.poll(3, TimeUnit.SECONDS));
        nfc.importPin(table(NfcCardType.MasterCard, "pin", "0123456789ABCDEF"));
        assertTrue(heard.poll(3, TimeUnit.SECONDS).contains("strKsn=FFFF9876543211000001"));
        nfc.importOnlineResp(table(NfcCardType.MasterCard, "onlineRes", 1, "respCode", "00"));
        assertEquals("onTransResultNFC {result=approval}", heard.poll(3, TimeUnit.SECONDS));

        System.setProperty("selderix.card", "type=RF;pan=4761739001010119;exp=2512;apps=A0000000031010:VISA CREDIT");
        sale(nfc, heard, NfcCardType.VisaCard, 2000);
        String online = heard.poll(3, TimeUnit.SECONDS);
        assertTrue(online.startsWith("onRequestOnlineNFC {strEnField55=9F2608") && online.contains("9F0206000000002000"));
        nfc.importOnlineResp(table(NfcCardType.VisaCard, "onlineRes", 1, "respCode", "05"));
        assertEquals("onTransResultNFC {result=deny}", heard.poll(3, TimeUnit.SECONDS));
        // The reply code "05" comes back under tag 8A as its ASCII bytes 3035, followed by the
        // amount 2000 as 000000002000 under 9F02.
        assertEquals("8A0230359F0206000000002000", nfc.getTlvByTagLists(table(NfcCardType.VisaCard, "TagList", Arrays.asList("8A", "9F02"))).toUpperCase());
    }

    private static void sale(NfcApi nfc, LinkedBlockingQueue<String> heard, NfcCardType type, int amount) throws InterruptedException {
        nfc.checkCard(type, 3000);
        assertEquals("onFindNFCCard {}", heard.poll(3, TimeUnit.SECONDS));
        nfc.processKernel(table(type, "Amount", amount, "TransCurrCode", 0x0840, "AountBack", 0, "AccountType", 1));
    }

    /**
     * Puts the card type first, then reads the rest as key/value pairs. Keys must be Strings, and
     * an odd count throws ArrayIndexOutOfBoundsException when the last key has no value.
     */
    private static Hashtable<String, Object> table(NfcCardType type, Object... kv) {
        Hashtable<String, Object> t = new Hashtable<>();
        t.put("nfcCardType", type);
        for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
        return t;
    }
}
