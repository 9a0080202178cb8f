/*
 * Runs one contact EMV sale end to end through the controller, answering each kernel callback in
 * turn. The card is found, its PAN is confirmed, an encrypted PIN block is imported, the online
 * request is checked, and an approving host reply ends it. Each import call answers the event
 * awaited just before it, so the steps only work in this order.
 */
package com.selderix.i9000s.api.emvkernel;

import static org.junit.Assert.assertEquals;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.SelderixDeviceController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class EmvKernelApiTest {
    @Rule
    public TemporaryFolder keyDir = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("selderix.keydir");
        System.clearProperty("selderix.card");
    }

    @Test
    public void insertedCardIsApprovedOnlineAfterConfirmAndPin() throws Exception {
        System.setProperty("selderix.keydir", keyDir.getRoot().getPath());
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        // Keys go into the temporary directory set just above. The contact AID list is cleared
        // before the single test AID is added, so only that AID can match the card's
        // A0000000041010 application.
        events.injectKeys(controller);
        controller.clearAID("IcCard");
        controller.updateAID(Events.icAid("A0000000041010"));
        System.setProperty("selderix.card", "type=IC;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD;cvm=onlinepin");

        controller.checkCard(Events.readers(true, true, false));
        events.await("onFindICCard", 3000);
        Hashtable<String, Object> trans = new Hashtable<>();
        trans.put("cardType", "IcCard");
        trans.put("Amount", 1250);
        controller.processEmvKernel(trans);
        assertEquals("onConfirmCardInfo {cardInfo=5413330089010434}", events.await("onConfirmCardInfo", 3000));
        controller.importConfirmCardInfoRes(true);
        events.await("requestImportPin", 3000);
        assertEquals("1", events.<Hashtable<String, Object>>arg("requestImportPin", 0).get("type"));
        Hashtable<String, Object> pin = new Hashtable<>();
        pin.put("epb", "0123456789ABCDEF");
        controller.importPin(pin);
        events.await("onRequestOnline", 3000);
        Hashtable<String, Object> online = events.arg("onRequestOnline", 0);
        assertEquals("FFFF9876543211000001", online.get("strKsn"));
        // The encrypted field 55 is a hex string whose length must be a multiple of 16, which is
        // whole 8-byte blocks.
        assertEquals(0, ((String) online.get("strEnField55")).length() % 16);
        controller.importOnlineResp(true, "00", null);
        assertEquals("onTransResult {result=approval}", events.await("onTransResult", 3000));
    }
}
