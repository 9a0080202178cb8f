package com.bbpos.audiocodec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice.ReaderLinks;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.CardReaderStandIn;

/**
 * PartnerEmvSwipeController, the audio-jack controller, as an app uses it: the reader (the reader
 * stand-in behind its audio modem, AudioJackReader) hears the phone's tones through AudioTrack and
 * answers through AudioRecord. First the controller's own jack commands, then its SDK mode, where
 * connectDevice hands a DeviceEventForwarder to a DeviceBridge and the calls go through it.
 * Prints what the listener hears and what the reader got.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJackExample {
    private final List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();
    private final Context context = RuntimeEnvironment.getApplication();
    private PartnerEmvSwipeController controller;
    private BBDeviceController bbdevice;
    private CardReaderStandIn reader;

    @After
    public void tearDown() {
        System.out.println("reader got: " + reader.log());
        // a run that stopped half way leaves no recorder behind for the next one
        if (controller != null) {
            controller.deleteController();
        }
        if (bbdevice != null) {
            bbdevice.releaseBBDeviceController();
        }
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    /** The app's listener: prints each callback and answers the reader's requests. */
    private PartnerEmvSwipeControllerListener listener() {
        return (PartnerEmvSwipeControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PartnerEmvSwipeControllerListener.class }, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "app listener";
                    }
                    System.out.println("  listener hears " + method.getName() + (args == null ? "()" : Arrays.deepToString(args)));
                    heard.add(new Object[] { method.getName(), args });
                    switch (method.getName()) {
                        case "onRequestSetAmount": controller.startTransaction("12.50", "0", "840", TransactionType.GOODS); break;
                        case "onDataList": controller.startReadApp(0); break;
                        case "onRequestPinEntry": controller.startPinEntry("1234"); break;
                        case "onDataReceived": controller.startEmvWithData("8A023030"); break;
                        case "onRequestTerminalTime": controller.startSetTerminalTime("260101120000"); break;
                        // the controller has no call of its own that answers a final confirm: the SDK-mode bridge takes it
                        case "onRequestFinalConfirm": EmvSwipeController.deviceController.sendFinalConfirm(true); break;
                        default: break;
                    }
                    return null;
                });
    }

    private Object[] await(String name) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : heard) {
                if (call[0].equals(name)) {
                    heard.remove(call);
                    return (Object[]) call[1];
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name + " not heard");
    }

    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    private void plugIn() {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    /** The reader stand-in behind its audio modem, joined to AudioTrack and AudioRecord. */
    private void joinReader() {
        reader = ReaderLinks.joinJack();
        Hashtable<String, String> card = new Hashtable<String, String>();
        card.put("type", "insert");
        card.put("pan", "4761739001010119");
        card.put("expiry", "2512");
        card.put("pin", "1234");
        reader.presentCard(card);
    }

    @Test
    public void partnerController() throws Exception {
        joinReader();
        System.out.println("== the audio link and the reader");
        controller = PartnerEmvSwipeController.getInstance(context, listener());
        plugIn();
        await("onDevicePlugged");
        controller.startAudio();
        // the receiver skips its first 0.6 s of recording
        Thread.sleep(800);

        System.out.println("-- audio auto-config (command 80 at each setting)");
        controller.startAudioCheck();
        await("onAutoConfigCompleted");

        System.out.println("-- amount, then the swipe starts (command 122)");
        controller.startTransaction("12.50", "0", "840", TransactionType.GOODS);
        controller.onRequestSetAmount();
        await("onCheckCardMode");
        controller.cancelCheckCard();
        await("onReturnCancelCheckCardResult");
        controller.stopAudio();

        System.out.println("== SDK mode: a DeviceBridge over the same jack");
        Thread connect = new Thread(() -> controller.connectDevice(null));
        connect.start();
        while (EmvSwipeController.deviceController == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        plugIn();
        while (connect.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            connect.join(10);
        }
        controller.startAudio();

        System.out.println("-- device info");
        controller.startReadVersion();
        await("onDeviceAttributes");

        System.out.println("-- card check");
        controller.startCheckCard(table("checkCardMode", "INSERT", "checkCardTimeout", "30"));
        await("onCheckCardResult");

        System.out.println("-- EMV sale: amount, PIN, online result");
        controller.startStartEmv(table("emvOption", "START", "checkCardMode", "INSERT"));
        await("onTransactionResult");

        System.out.println("-- PIN and keys");
        controller.startEncryptPin(table("pin", "1234", "pan", "4761739001010119"));
        await("onPinEncryptResult");

        System.out.println("-- CAPK and settings");
        controller.startCapkDownload();
        await("onTlvItems");
        controller.startReadTag("9F1A");
        await("onEmvTransaction");
        controller.startSendTlv("9F1A020840");
        await("onTransactionStatus");

        controller.deleteController();
        controller = null;
        System.out.println("deleteController: the next getInstance builds a new controller");
    }

    /**
     * BBDeviceController over its audio channel (com.bbpos.audio.AudioController): startAudio joins
     * the bridge's jack link, so the routed calls reach the reader through it (SDK mode); the
     * auto-config runs on the tone route.
     */
    @Test
    public void bbDeviceControllerOverTheJack() throws Exception {
        joinReader();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        BBDeviceController.BBDeviceControllerListener listener = (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { BBDeviceController.BBDeviceControllerListener.class }, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "app listener";
                    }
                    System.out.println("  listener hears " + method.getName() + (args == null ? "()" : Arrays.deepToString(args)));
                    heard.add(new Object[] { method.getName(), args });
                    switch (method.getName()) {
                        case "onRequestTerminalTime": bbdevice.sendTerminalTime("260101120000"); break;
                        case "onRequestSetAmount": bbdevice.setAmount(table("amount", "12.50", "cashbackAmount", "0", "currencyCode", "840",
                                "transactionType", TransactionType.GOODS)); break;
                        case "onRequestPinEntry": bbdevice.sendPinEntryResult("1234"); break;
                        case "onRequestFinalConfirm": bbdevice.sendFinalConfirmResult(true); break;
                        case "onRequestOnlineProcess": bbdevice.sendOnlineProcessResult("8A023030"); break;
                        default: break;
                    }
                    return null;
                });
        System.out.println("== BBDeviceController.startAudio");
        bbdevice = BBDeviceController.getInstance(context, listener);
        bbdevice.startAudio();
        plugIn();
        await("onAudioDevicePlugged");
        Thread.sleep(800);

        System.out.println("-- startAudioAutoConfig (the tone route)");
        bbdevice.startAudioAutoConfig();
        await("onAudioAutoConfigCompleted");

        System.out.println("-- device info");
        bbdevice.getDeviceInfo();
        await("onReturnDeviceInfo");

        System.out.println("-- card check");
        bbdevice.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        await("onReturnCheckCardResult");

        System.out.println("-- EMV sale: amount, PIN, online result");
        bbdevice.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        await("onReturnTransactionResult");

        System.out.println("-- terminal setting and CAPK detail");
        bbdevice.updateTerminalSetting("5F2A020978");
        await("onReturnUpdateTerminalSettingResult");
        bbdevice.readTerminalSetting("5F2A");
        await("onReturnReadTerminalSettingResult");
        bbdevice.getCAPKDetail("00");
        await("onReturnCAPKDetail");
        bbdevice.stopAudio();
    }
}
