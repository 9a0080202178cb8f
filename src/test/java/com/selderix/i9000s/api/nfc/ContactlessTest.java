/*
 * Drives contactless sales through two entry points: the controller's processEmvKernel for a
 * MasterCard tap, and PayWavApi directly for a Visa tap. The shared proxy helper turns any
 * listener interface into a recorder that writes each callback, as its name and arguments, into a
 * blocking queue the test polls. The Visa test then reads the field sent online and the TLVs kept
 * after the host reply.
 */
package com.selderix.i9000s.api.nfc;

import static org.junit.Assert.assertEquals;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.nfc.paypass.TermParaData;
import com.selderix.i9000s.api.nfc.paypass.TransData;
import com.selderix.i9000s.api.nfc.paywav.AidData;
import com.selderix.i9000s.api.nfc.paywav.CheckCardListener;
import com.selderix.i9000s.api.nfc.paywav.PayWavApi;
import com.selderix.i9000s.api.nfc.paywav.PayWavListener;
import com.selderix.i9000s.api.utils.Funs;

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
public class ContactlessTest {
    @Rule
    public TemporaryFolder keyDir = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("selderix.keydir");
        System.clearProperty("selderix.card");
    }

    @Test
    public void tappedMasterCardAboveTheCvmLimitAsksPinThenGoesOnline() throws Exception {
        System.setProperty("selderix.keydir", keyDir.getRoot().getPath());
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        events.injectKeys(controller);
        controller.clearAID("NfcCard");
        // The limits are 12-digit amounts. The third one is 1000 (000000001000), so the 5000 sale
        // below is above it and the kernel asks for a PIN before going online.
        controller.updateAID(Events.mcAid("A0000000041010", "000000010000", "000000001000", "000000030000"));
        System.setProperty("selderix.card", "type=RF;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD");

        controller.checkCard(Events.readers(false, true, true));
        events.await("onFindRFCard", 3000);
        Hashtable<String, Object> trans = new Hashtable<>();
        trans.put("cardType", "NfcCard");
        trans.put("Amount", 5000);
        trans.put("TransCurrCode", 0x0978);
        trans.put("AountBack", 0);
        trans.put("AccountType", 1);
        controller.processEmvKernel(trans);
        assertEquals("requestImportPin {lasttimeFlag=0, type=1, amt=PIN}", events.await("requestImportPin", 3000));
        Hashtable<String, Object> pin = new Hashtable<>();
        pin.put("epb", "0123456789ABCDEF");
        controller.importPin(pin);
        events.await("onRequestOnline", 3000);
        assertEquals("FFFF9876543211000001", events.<Hashtable<String, Object>>arg("onRequestOnline", 0).get("strKsn"));
        controller.importOnlineResp(true, "00", null);
        assertEquals("onTransResult {result=approval}", events.await("onTransResult", 3000));
    }

    @Test
    public void payWaveSendsItsFieldInClearAndKeepsTheAnswer() throws Exception {
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        PayWavApi wav = new PayWavApi(1, "/sdcard/PayWav/");
        wav.setTermPara(new TermParaData());
        // updateAID is first called with 3 and no data, then with 1 and a default AidData in TLV
        // form.
        wav.updateAID(3, null);
        wav.updateAID(1, new AidData().formTLVFormat());
        System.setProperty("selderix.card", "type=RF;pan=4761739001010119;exp=2512;apps=A0000000031010:VISA CREDIT");

        wav.checkCard(3000, (CheckCardListener) proxy(CheckCardListener.class, heard));
        assertEquals("onFindRFCardWav", heard.poll(3, TimeUnit.SECONDS));
        TransData trans = new TransData();
        trans.setTransCurrCode(0x0840);
        trans.setiAmount(9000);
        wav.processPayWavKernel(trans, (PayWavListener) proxy(PayWavListener.class, heard));
        String online = heard.poll(3, TimeUnit.SECONDS);
        // The online field starts with tag 9F26, length 08. It carries the amount in the clear as
        // tag 9F02, length 06, where 9000 becomes 000000009000.
        assertEquals(true, online.startsWith("onRequestOnlineWav 9F2608"));
        assertEquals(true, online.contains("9F0206000000009000"));
        wav.importOnlineResp(1, "00", null);
        assertEquals("onTransResultWav 1", heard.poll(3, TimeUnit.SECONDS));
        // After the host reply the kernel keeps tag 8A as the reply code's ASCII bytes ("00" is
        // 3030), followed by the amount tag. toUpperCase makes the comparison ignore hex case.
        assertEquals("8A0230309F0206000000009000", wav.getTlvByTagLists(Arrays.asList("8A", "9F02")).toUpperCase());
    }

    /**
     * Every call on the proxy appends one line: the method name, then each argument after a space,
     * with byte arrays written as hex and other values through toString. It returns null for every
     * method. The queue is thread-safe, so kernel threads may report into it while the test polls.
     */
    static Object proxy(Class<?> type, LinkedBlockingQueue<String> heard) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            StringBuilder line = new StringBuilder(m.getName());
            for (Object o : a == null ? new Object[0] : a) line.append(' ').append(o instanceof byte[] ? Funs.bytesToHexString((byte[]) o) : o);
            heard.add(line.toString());
            return null;
        });
    }
}
