/*
 * Drives one SelderixDeviceController through two chip sales and one PayPass sale, then uses the
 * PayWave kernel directly. Each step calls the controller and then waits in Events.await for the
 * callback it names, so the answers follow the order the kernel asks for them: application choice,
 * card confirmation, PIN or holder check, online reply, result. Before each checkCard, the card to
 * be found is described in the selderix.card system property. The AIDs, CAPK and 9F33 value loaded
 * first are the contact settings the two chip sales run against.
 */
package com.selderix.i9000s.api;

import com.selderix.i9000s.api.nfc.paypass.PayPassApi;
import com.selderix.i9000s.api.nfc.paypass.TermParaData;
import com.selderix.i9000s.api.nfc.paypass.TransData;
import com.selderix.i9000s.api.nfc.paywav.AidData;
import com.selderix.i9000s.api.nfc.paywav.CheckCardListener;
import com.selderix.i9000s.api.nfc.paywav.PayWavApi;
import com.selderix.i9000s.api.nfc.paywav.PayWavListener;
import com.selderix.i9000s.api.utils.Funs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads AIDs, a CAPK and the terminal capabilities into the kernels, then runs a contact (chip)
 * sale answered step by step, and contactless (PayPass, then PayWave) sales; prints what the
 * listeners hear and the tags the contactless kernel kept.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvExample {
    @Test
    public void contactAndContactless() throws Exception {
        // A new temporary directory each run, so key files start out empty.
        System.setProperty("selderix.keydir", Files.createTempDirectory("keys").toString());
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        events.injectKeys(controller);
        controller.clearAID("IcCard");
        controller.clearCapk("IcCard");
        // Loads the two applications the first chip card offers; both results print on one line.
        System.out.println("updateAID IcCard: " + controller.updateAID(Events.icAid("A0000000041010"))
                + ", " + controller.updateAID(Events.icAid("A0000000043060")));
        Hashtable<String, Object> capk = new Hashtable<>();
        capk.put("CardType", "IcCard");
        capk.put("Rid", "A000000004");
        capk.put("Index", "F1");
        capk.put("ExpirationDate", "20291231");
        // The modulus is 8 hex digits repeated 36 times: 288 hex digits, or 144 bytes, with
        // exponent 03.
        capk.put("Mode", "C3D4E5F6".repeat(36));
        capk.put("Exp", "03");
        System.out.println("updateCAPK IcCard: " + controller.updateCAPK(capk));
        System.out.println("setTerminalCapabilities9F33ForIc: " + controller.setTerminalCapabilities9F33ForIc("E0F8C8"));

        System.out.println("-- chip card, 25.00");
        // The card lists two applications, so the expected next steps include requestAidSelect
        // before the card is confirmed.
        System.setProperty("selderix.card", "type=IC;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD,A0000000043060:MAESTRO;cvm=onlinepin");
        controller.checkCard(Events.readers(true, true, true));
        events.await("onFindICCard", 3000);
        Hashtable<String, Object> sale = new Hashtable<>();
        sale.put("cardType", "IcCard");
        // Amounts are in minor units: 2500 is the 25.00 of the label, and 800 later is 8.00.
        sale.put("Amount", 2500);
        controller.processEmvKernel(sale);
        events.await("requestAidSelect", 3000);
        // Answers the application choice with index 1 of the two the card lists.
        controller.importAidSelectRes(1);
        events.await("onConfirmCardInfo", 3000);
        controller.importConfirmCardInfoRes(true);
        events.await("requestImportPin", 3000);
        Hashtable<String, Object> pin = new Hashtable<>();
        pin.put("epb", "0123456789ABCDEF");
        controller.importPin(pin);
        events.await("onRequestOnline", 3000);
        // Approves online with response code 00; the third argument is left null.
        controller.importOnlineResp(true, "00", null);
        events.await("onTransResult", 3000);

        System.out.println("-- chip card verified by the holder's ID, 8.00, declined by the host");
        // Only one application this time, so no requestAidSelect is awaited; with cvm=cert, the
        // sequence expects requestUserAuth instead of a PIN request.
        System.setProperty("selderix.card", "type=IC;pan=6212345678901234;exp=2612;apps=A0000000043060:MAESTRO;cvm=cert;cert=01:A12345678");
        controller.checkCard(Events.readers(false, true, false));
        events.await("onFindICCard", 3000);
        // The same sale table is reused, and only the amount changes.
        sale.put("Amount", 800);
        controller.processEmvKernel(sale);
        events.await("onConfirmCardInfo", 3000);
        controller.importConfirmCardInfoRes(true);
        events.await("requestUserAuth", 3000);
        controller.importUserAuthRes(true);
        events.await("onRequestOnline", 3000);
        // Host code 51 is the decline the label names; onTransResult still follows it.
        controller.importOnlineResp(true, "51", null);
        events.await("onTransResult", 3000);

        System.out.println("-- contactless card, 50.00 (CVM limit 10.00)");
        controller.clearAID("NfcCard");
        // Three twelve-digit amounts in two-decimal form: 100.00, 10.00 and 300.00; the label
        // calls 10.00 the CVM limit.
        controller.updateAID(Events.mcAid("A0000000041010", "000000010000", "000000001000", "000000030000"));
        System.setProperty("selderix.card", "type=RF;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD");
        controller.checkCard(Events.readers(false, true, true));
        events.await("onFindRFCard", 3000);
        // A new table, so the contactless sale carries only the keys set below.
        sale = new Hashtable<>();
        sale.put("cardType", "NfcCard");
        sale.put("Amount", 5000);
        sale.put("TransCurrCode", 0x0978);
        sale.put("AountBack", 0);
        sale.put("AccountType", 1);
        controller.processEmvKernel(sale);
        // 50.00 is above that 10.00 limit, and the expected step is a PIN request; the earlier PIN
        // block is imported again.
        events.await("requestImportPin", 3000);
        controller.importPin(pin);
        events.await("onRequestOnline", 3000);
        controller.importOnlineResp(true, "00", null);
        events.await("onTransResult", 3000);
        // A new PayPassApi on the PayPass data path reads the named tags the kernel kept from this
        // sale.
        System.out.println("contactless kernel tags: " + new PayPassApi(1, "/sdcard/PayPass/")
                .getTlvByTagLists(Arrays.asList("9F02", "5F2A", "95", "9F34", "8A", "9F1A", "9F33")));

        System.out.println("-- contactless Visa card (PayWave), 90.00");
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // One proxy serves as both the card-check and the PayWave listener. It logs each
        // callback's name and arguments, with byte arrays in hex, queues the line and returns
        // null.
        Object wavListener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CheckCardListener.class, PayWavListener.class}, (p, m, a) -> {
                    StringBuilder line = new StringBuilder(m.getName());
                    for (Object o : a == null ? new Object[0] : a) line.append(' ').append(o instanceof byte[] ? Funs.bytesToHexString((byte[]) o) : o);
                    System.out.println("  listener: " + line);
                    heard.add(line.toString());
                    return null;
                });
        PayWavApi wav = new PayWavApi(1, "/sdcard/PayWav/");
        wav.setTermPara(new TermParaData());
        // Two updateAID calls, with modes 3 and 1; the second passes a freshly built AidData in
        // TLV form.
        System.out.println("PayWave updateAID: " + wav.updateAID(3, null) + ", " + wav.updateAID(1, new AidData().formTLVFormat()));
        System.setProperty("selderix.card", "type=RF;pan=4761739001010119;exp=2512;apps=A0000000031010:VISA CREDIT");
        wav.checkCard(3000, (CheckCardListener) wavListener);
        // Waits up to 3 s for the next callback. The line is not used, so these polls only pace
        // the steps and move on after 3 s if nothing arrives.
        heard.poll(3, TimeUnit.SECONDS);
        TransData trans = new TransData();
        trans.setTransCurrCode(0x0840);
        trans.setiAmount(9000);
        wav.processPayWavKernel(trans, (PayWavListener) wavListener);
        heard.poll(3, TimeUnit.SECONDS);
        wav.importOnlineResp(1, "00", null);
        heard.poll(3, TimeUnit.SECONDS);
        // Reads the tags the PayWave kernel holds after the online reply.
        System.out.println("PayWave kernel tags: " + wav.getTlvByTagLists(Arrays.asList("9F02", "5F2A", "84", "8A")));
    }
}
