/*
 * Checks how kernel settings change a transaction. An emptied contact AID list makes the kernel
 * report error -4. A narrower terminal capability set makes an online-PIN card go online without a
 * PIN request. Loading a contactless CAPK changes the TVR that a separate PayPassApi instance
 * reads back. tearDown resets the contact capabilities and the system properties the tests set.
 */
package com.selderix.i9000s.api.emvkernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.nfc.paypass.PayPassApi;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class KernelParametersTest {
    @Rule
    public TemporaryFolder keyDir = new TemporaryFolder();
    private final Events events = new Events();
    private final SelderixDeviceController controller = events.controller();

    @After
    public void tearDown() {
        // Puts the contact capabilities back to E0F8C8 after every test, whether or not the test
        // changed them.
        controller.setTerminalCapabilities9F33ForIc("E0F8C8");
        System.clearProperty("selderix.keydir");
        System.clearProperty("selderix.card");
    }

    @Test
    public void clearedContactAidsLeaveTheCardNoApplication() throws Exception {
        controller.updateAID(Events.icAid("A0000000041010"));
        // The AID is added and then the contact list is cleared, so the card's A0000000041010
        // application finds no match.
        controller.clearAID("IcCard");
        System.setProperty("selderix.card", "type=IC;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD");
        controller.processEmvKernel(ic(1000));
        assertEquals("onError {erroCode=-4}", events.await("onError", 3000));
        assertEquals("onTransResult {result=err}", events.await("onTransResult", 3000));
    }

    @Test
    public void terminalWithoutOnlinePinCapabilityGoesOnlineWithoutAskingPin() throws Exception {
        System.setProperty("selderix.keydir", keyDir.getRoot().getPath());
        events.injectKeys(controller);
        controller.clearAID("IcCard");
        controller.updateAID(Events.icAid("A0000000041010"));
        // A two-byte value (four hex characters) is refused. The three-byte E0B8C8 is accepted; it
        // differs from the default only in the second byte, B8 instead of F8.
        assertFalse(controller.setTerminalCapabilities9F33ForIc("E0B8"));
        assertTrue(controller.setTerminalCapabilities9F33ForIc("E0B8C8"));
        System.setProperty("selderix.card", "type=IC;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD;cvm=onlinepin");
        controller.processEmvKernel(ic(1000));
        events.await("onConfirmCardInfo", 3000);
        controller.importConfirmCardInfoRes(true);
        events.await("onRequestOnline", 3000);
        // The log is passed as the message, so a failure shows every event heard.
        assertFalse(events.log.toString(), events.log.toString().contains("requestImportPin"));
        controller.importOnlineResp(true, "05", null);
        assertEquals("onTransResult {result=deny}", events.await("onTransResult", 3000));
    }

    @Test
    public void contactlessCapkUpdateAndClearShowInTheTvr() throws Exception {
        controller.clearAID("NfcCard");
        controller.updateAID(Events.mcAid("A0000000041010", "000000010000", "000000005000", "000000030000"));
        System.setProperty("selderix.card", "type=RF;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD");
        // This instance is opened only to read tag 95 after each tap; the value it returns
        // reflects the last contactless transaction run through the controller.
        PayPassApi kernel = new PayPassApi(1, "/sdcard/PayPass/");

        controller.clearCapk("NfcCard");
        assertEquals("approval", tap());
        // With no CAPK loaded, the TVR (tag 95, length 05) starts with the byte 80. After the key
        // below is loaded, the same byte reads 00.
        assertEquals("95058000000000", kernel.getTlvByTagLists(Collections.singletonList("95")));
        Hashtable<String, Object> capk = new Hashtable<>();
        capk.put("CardType", "NfcCard");
        capk.put("Rid", "A000000004");
        capk.put("Index", "F1");
        // 36 repetitions of an 8-character pattern give a 288-character hex modulus, which is 144
        // bytes.
        capk.put("Mode", "A1B2C3D4".repeat(36));
        capk.put("Exp", "03");
        assertTrue(controller.updateCAPK(capk));
        assertEquals("approval", tap());
        assertEquals("95050000000000", kernel.getTlvByTagLists(Collections.singletonList("95")));
    }

    private String tap() throws InterruptedException {
        Hashtable<String, Object> trans = new Hashtable<>();
        trans.put("cardType", "NfcCard");
        trans.put("Amount", 2000);
        trans.put("TransCurrCode", 0x0978);
        trans.put("AountBack", 0);
        trans.put("AccountType", 1);
        controller.processEmvKernel(trans);
        // Only the final result is awaited and no PIN or online reply is supplied, so the tap must
        // finish without them for both approvals in the CAPK test.
        events.await("onTransResult", 3000);
        return (String) events.<Hashtable<String, Object>>arg("onTransResult", 0).get("result");
    }

    private static Hashtable<String, Object> ic(int amount) {
        Hashtable<String, Object> trans = new Hashtable<>();
        trans.put("cardType", "IcCard");
        trans.put("Amount", amount);
        return trans;
    }
}
