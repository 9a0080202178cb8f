/*
 * Tests SelderixHandler through a proxied ReaderListener that records each callback as its name
 * plus arguments and answers onProcessOnline with the hostReply field. setUp loads keys and a
 * contact AID through a controller of its own, then builds and starts the handler. next waits for
 * the following event while idling the main looper so posted callbacks run. One test runs two chip
 * sales, the first failed by an empty host reply and the second approved; the other checks that a
 * bad swipe re-arms the reader.
 */
package ibox.pro.sdk.external.hardware.reader.selderix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.R;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.pinpad.PinPadApiTest;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelderixHandlerTest {
    @Rule
    public TemporaryFolder keyDir = new TemporaryFolder();
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private SelderixHandler handler;
    private String hostReply;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setManufacturer("UBX");
        ShadowBuild.setModel("i9000S");
        System.setProperty("selderix.keydir", keyDir.getRoot().getPath());
        Events setup = new Events();
        SelderixDeviceController controller = setup.controller();
        setup.injectKeys(controller);
        controller.clearAID("IcCard");
        controller.updateAID(Events.icAid("A0000000041010"));
        // The static factory is cleared after the setup controller has been used and before the
        // handler is built.
        SelderixDeviceController.mDeviceFactory = null;
        handler = new SelderixHandler(RuntimeEnvironment.getApplication(), (ReaderListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ReaderListener.class}, (p, m, a) -> {
                    heard.add(m.getName() + (a == null ? "" : " " + Arrays.toString(a)));
                    return m.getName().equals("onProcessOnline") ? hostReply : null;
                }));
        handler.start();
    }

    @After
    public void tearDown() {
        handler.stop();
        System.clearProperty("selderix.keydir");
        System.clearProperty("selderix.card");
    }

    @Test
    public void saleAfterAHostErrorRunsAndIsApprovedOnce() throws Exception {
        System.setProperty("selderix.card", "type=IC;pan=5413330089010434;exp=2512;apps=A0000000041010:MASTERCARD;cvm=onlinepin");
        handler.setAcceptEMV(true);
        assertEquals("onConnectionChanged [true]", next());
        assertEquals("onStartInit", next());
        assertEquals("onStopInit [true]", next());
        // An empty host reply makes the first sale end in ERROR. The next sale gets reply code 00
        // as tag 8A (8A023030) and is approved.
        hostReply = "";
        assertEquals("onEMVFinished [ERROR, null]", sale("00001"));
        hostReply = "8A023030";
        assertEquals("onEMVFinished [APPROVED, null]", sale("00002"));
    }

    private String sale(String counter) throws Exception {
        handler.startEMVTransaction(IReaderHandler.ChipTransactionType.PAYMENT, 12.5, "0978", 2);
        handler.requestInsertCard();
        nextInAnyOrder("onWaitingForCard", "onEMVInserted", "onPinRequest");
        // Idling runs the pending dialog show, so the latest dialog is the handler's PIN pad.
        shadowOf(Looper.getMainLooper()).idle();
        PinPadApiTest.press(ShadowDialog.getLatestDialog(), "2580");
        ShadowDialog.getLatestDialog().findViewById(R.id.security_key_ok).performClick();
        String pin = next();
        // Both KSNs end in the counter, which grows by one per sale, failed sales included. The
        // expected length is 14 for "onPinEntered [", 20 for the KSN, 16 more characters and the
        // closing bracket: 51 in all.
        assertEquals(pin, true, pin.startsWith("onPinEntered [FFFF98765432120" + counter) && pin.length() == 14 + 20 + 16 + 1);
        assertEquals(true, next().startsWith("onProcessOnline [FFFF98765432110" + counter));
        String result = next();
        // Keeps idling the main looper for 500 ms so any late callback can arrive. The queue must
        // then be empty, which shows the result was reported only once.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, heard.poll());
        return result;
    }

    @Test
    public void badSwipeRearmsTheReaderForTheNextSwipe() throws Exception {
        System.setProperty("selderix.card", "type=BADSWIPE");
        handler.requestInsertCard();
        // The first three events are taken without checking them.
        next(); next(); next();
        nextInAnyOrder("onWaitingForCard", "onEvent [BAD_SWIPE]");
        // A second wait after the bad swipe shows that the reader was armed again.
        assertEquals("onWaitingForCard", next());
        // The card is changed only after the re-arm, so the swipe below is read by the second
        // check.
        System.setProperty("selderix.card", "type=MAG;track1=B5413330089010434^TEST/CARD^2512101;track2=5413330089010434=2512101");
        String swiped = next();
        // The swipe carries the KSN, then two hex blocks of 48 and 80 characters joined by ';'.
        assertEquals(swiped, true, swiped.matches("onCardSwiped \\[FFFF9876543210000001[0-9A-F]{48};[0-9A-F]{80}]"));
    }

    /**
     * These events, in any order: requestInsertCard reports the wait after it starts the check,
     * and the kernel's thread may find a card already there, and go on, before that.
     */
    private void nextInAnyOrder(String... events) throws InterruptedException {
        String[] got = new String[events.length];
        for (int i = 0; i < got.length; i++) {
            got[i] = next();
        }
        // Sorting copies of both lists compares them as multisets: order is ignored, but each
        // duplicate must appear as often as expected.
        String[] want = events.clone();
        Arrays.sort(got);
        Arrays.sort(want);
        assertEquals(Arrays.toString(want), Arrays.toString(got));
    }

    /**
     * Polls in 20 ms steps for up to 5 s, idling the main looper before each poll. On timeout it
     * returns "nothing heard", so the calling assert fails with a readable value rather than null.
     */
    private String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = heard.poll(20, TimeUnit.MILLISECONDS);
            if (s != null) return s;
        }
        return "nothing heard";
    }
}
