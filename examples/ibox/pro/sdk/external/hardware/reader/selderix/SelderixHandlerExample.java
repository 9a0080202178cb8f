/*
 * Acts as the payment SDK. A proxy ReaderListener logs every callback into a queue and answers
 * onProcessOnline with the current host reply. SelderixHandler is started and given session keys
 * and an AID, then runs two sales in a loop. Each sale idles the main looper and drains the queue
 * until onEMVFinished, entering the PIN whenever onPinRequest arrives. finalizeTransaction and
 * half a second of idling close each sale before the next begins.
 */
package ibox.pro.sdk.external.hardware.reader.selderix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selderix.i9000s.api.Encrypt.EncryptApi;
import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.R;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.pinpad.PinPadApiTest;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the payment SDK's part with SelderixHandler as its reader plug-in on an i9000S: keys, then
 * two 12.50 sales with a chip card and PIN 2580 on the PIN pad: the host's reply to the first is
 * empty (ERROR), the second it approves (8A = "00").
 */
@RunWith(RobolectricTestRunner.class)
public class SelderixHandlerExample {
    @Test
    public void chipSale() throws Exception {
        // Build is shadowed to report the i9000S maker and model.
        ShadowBuild.setManufacturer("UBX");
        ShadowBuild.setModel("i9000S");
        PaymentController.DEBUG = true;
        System.setProperty("selderix.keydir", Files.createTempDirectory("keys").toString());
        System.setProperty("selderix.card", "type=IC;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD;cvm=onlinepin");
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // A one-element array, so the lambda reads the reply each pass of the loop sets.
        String[] hostReply = {""};
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReaderListener.class}, (p, m, a) -> {
                    String line = m.getName() + (a == null ? "" : " " + Arrays.toString(a));
                    System.out.println("ReaderListener." + line);
                    heard.add(line);
                    // Every other callback gets null.
                    return m.getName().equals("onProcessOnline") ? hostReply[0] : null;
                });

        SelderixDeviceController.mDeviceFactory = null;
        SelderixHandler reader = SelderixHandler.getInstance(RuntimeEnvironment.getApplication(), listener);
        reader.start();
        reader.startInject();
        reader.injectSessionKey(EncryptApi.RsaPkEncrypt(Events.SESSION_KEYS)); // the host's session keys under the terminal's RSA key
        // A separate controller, with the handler as its listener, loads the chip-card AID.
        new SelderixDeviceController(RuntimeEnvironment.getApplication(), reader).updateAID(Events.icAid("A0000000041010"));
        reader.setAcceptEMV(true);
        // The first pass gives an empty reply. The second gives tag 8A, length 02, value 3030,
        // which is the ASCII "00".
        for (String reply : new String[]{"", "8A023030"}) {
            hostReply[0] = reply;
            reader.startEMVTransaction(IReaderHandler.ChipTransactionType.PAYMENT, 12.50, "0978", 2);
            reader.requestInsertCard();
            for (String line = ""; !line.startsWith("onEMVFinished"); ) {
                shadowOf(Looper.getMainLooper()).idle();
                // A poll that times out gives null, which String.valueOf turns into "null", so the
                // loop simply idles again.
                line = String.valueOf(heard.poll(20, TimeUnit.MILLISECONDS));
                // An exact match, so only an onPinRequest with no arguments counts, since
                // arguments would be appended in brackets.
                if (line.equals("onPinRequest")) {
                    shadowOf(Looper.getMainLooper()).idle();
                    // The looper was idled first so that the PIN pad dialog is showing when its
                    // keys are pressed.
                    PinPadApiTest.press(ShadowDialog.getLatestDialog(), "2580");
                    ShadowDialog.getLatestDialog().findViewById(R.id.security_key_ok).performClick();
                }
            }
            reader.finalizeTransaction();
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle(); // the kernel ends its transaction
            }
        }
        reader.stop();
    }
}
