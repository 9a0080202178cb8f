/*
 * Records a SelderixDeviceController's callbacks for tests. A dynamic proxy implements
 * SelderixDeviceControllerListener, writes each call as one text line to a queue and keeps its
 * latest arguments by method name. Tests build their controller with controller(), start an
 * operation, then call await to run the Robolectric main looper until a matching line arrives, and
 * arg to read that call's arguments. Lines that await passes over are taken off the queue, so an
 * awaited event must come after any it skips. The static helpers build the Hashtables that
 * injectSessionKey, updateAID and checkCard take.
 */
package com.selderix.i9000s.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records every SelderixDeviceControllerListener call as "method arg..." for tests and examples,
 * with the last arguments of each method.
 */
public class Events {
    public final LinkedBlockingQueue<String> log = new LinkedBlockingQueue<>();
    public final Map<String, Object[]> last = new ConcurrentHashMap<>();
    public final SelderixDeviceControllerListener listener = (SelderixDeviceControllerListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{SelderixDeviceControllerListener.class}, (proxy, m, args) -> {
                // equals, hashCode and toString run on this recorder itself, so they are neither
                // logged nor answered with null.
                if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
                // The proxy passes null args for a method with no parameters.
                Object[] a = args == null ? new Object[0] : args;
                // Overwrites the previous call's arguments; overloads of one name share an entry.
                last.put(m.getName(), a);
                StringBuilder line = new StringBuilder(m.getName());
                // Example: onReturnEncryptDataResult(true, {KSN=…}) becomes
                // "onReturnEncryptDataResult true, {KSN=…}", with a space before the first
                // argument and ", " before the rest.
                for (int i = 0; i < a.length; i++) line.append(i == 0 ? " " : ", ").append(format(a[i]));
                System.out.println("  listener: " + line);
                log.add(line.toString());
                return null;
            });

    /**
     * Arrays print by Arrays.toString, maps as {key=value, ...} with values formatted recursively,
     * anything else by String.valueOf, so null prints as "null".
     */
    private static String format(Object o) {
        if (o instanceof Object[]) return Arrays.toString((Object[]) o);
        if (!(o instanceof Map)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            // A length above 1 means an entry already follows "{", so a separator is needed.
            b.append(b.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(format(e.getValue()));
        }
        return b.append('}').toString();
    }

    /**
     * A controller reporting to this recorder. The controller's device factory is static and
     * keeps the listener it was built with, so it is built again here.
     */
    public SelderixDeviceController controller() {
        SelderixDeviceController.mDeviceFactory = null;
        return new SelderixDeviceController(RuntimeEnvironment.getApplication(), listener);
    }

    /** KSN (7 bytes) + IPEK (16 bytes) for MSR, EMV, PIN and MAC, as a host sends them. */
    public static final String SESSION_KEYS = "FFFF9876543210" + "6AC292FAA1315B4D858AB3A3D7D5933A"
            + "FFFF9876543211" + "0123456789ABCDEFFEDCBA9876543210"
            + "FFFF9876543212" + "11111111111111112222222222222222"
            + "FFFF9876543213" + "33333333333333334444444444444444";

    /** Makes the terminal's RSA key and injects SESSION_KEYS encrypted under it. */
    public void injectKeys(SelderixDeviceController controller) throws InterruptedException {
        controller.generateRsaKey();
        Hashtable<String, String> data = new Hashtable<>();
        data.put("KeyType", "DUKPT");
        // generateRsaKey has to run first, as RsaPkEncrypt encrypts under the terminal's own
        // public key.
        data.put("encSK", controller.RsaPkEncrypt(SESSION_KEYS));
        controller.injectSessionKey(data);
        await("onReturnInjectSessionKeyResult true", 5000);
    }

    /** The table updateAID takes for a contact (IcCard) application. */
    public static Hashtable<String, Object> icAid(String aid) {
        Hashtable<String, Object> t = new Hashtable<>();
        t.put("CardType", "IcCard");
        t.put("ApplicationIdentifier", aid);
        t.put("ApplicationSelectionIndicator", "00");
        t.put("TACDefault", "D84000A800");
        t.put("TACOnline", "D84004F800");
        t.put("TACDeny", "0010000000");
        t.put("TerminalFloorLimit", "00000000");
        t.put("BiasRandomSelectionThreshold", "00000000");
        t.put("MaximumTargetPercentage", "99");
        t.put("TargetpPercentage", "99");
        t.put("DefaultDDOL", "9F3704");
        t.put("AidOnlineCapability", "01");
        return t;
    }

    /** The table updateAID takes for a MasterCard contactless application (amounts in cents). */
    public static Hashtable<String, Object> mcAid(String aid, String floor, String cvmLimit, String limit) {
        Hashtable<String, Object> t = new Hashtable<>();
        t.put("CardType", "NfcCardMasterCard");
        t.put("ApplicationIdentifier", aid);
        t.put("ApplicationVersionNumber", "0002");
        t.put("CVMCapabilityPerCVMRequired", "60");
        t.put("DefaultUDOL", "9F6A04");
        t.put("ReaderContactlessFloorLimit", floor);
        // Parameters map as floor to ReaderContactlessFloorLimit, cvmLimit to
        // ReaderCVMRequiredLimit and limit to NoOnDeviceCVM.
        t.put("NoOnDeviceCVM", limit);
        t.put("ReaderCVMRequiredLimit", cvmLimit);
        t.put("TerminalActionCodesOnLine", "0000000000");
        t.put("TerminalActionCodesDenial", "0000000000");
        t.put("TerminalActionCodesDefault", "0000000000");
        t.put("TerminalRiskManagement", "6CFF000000000000");
        return t;
    }

    /** The table checkCard takes. */
    public static Hashtable<String, Object> readers(boolean mag, boolean ic, boolean rf) {
        Hashtable<String, Object> t = new Hashtable<>();
        // Flags go in as the strings "true" or "false", not as Booleans.
        t.put("supportMag", String.valueOf(mag));
        t.put("supportIC", String.valueOf(ic));
        t.put("supportRF", String.valueOf(rf));
        t.put("timeout", "3000");
        return t;
    }

    /** Waits (running the main looper) for the next call of method and returns its line. */
    public String await(String method, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-looper work, where callbacks may be posted, before each 20 ms poll.
            shadowOf(Looper.getMainLooper()).idle();
            String line = log.poll(20, TimeUnit.MILLISECONDS);
            // The character after the prefix must not be a letter or digit. "onReturnX true"
            // matches "onReturnX true, {...}" but not "onReturnX trueY", and a prefix cut
            // mid-word, like "onReturnX tru", never matches.
            if (line != null && line.startsWith(method)
                    && (line.length() == method.length() || !Character.isLetterOrDigit(line.charAt(method.length())))) {
                return line;
            }
        }
        // The message lists only the lines still queued, not the ones already skipped.
        throw new AssertionError("no " + method + " within " + millis + " ms; heard " + log);
    }

    @SuppressWarnings("unchecked")
    public <T> T arg(String method, int index) {
        // Reads the latest recorded arguments and throws NullPointerException if the method was
        // never called; a wrong T fails only at the caller's assignment, with ClassCastException.
        return (T) last.get(method)[index];
    }
}
