/*
 * Starts PIN entry, reads the digit layout off the dialog shown and presses buttons by their
 * labels, so the input does not depend on how the keypad is shuffled. The type method presses each
 * digit's button and then OK. It then idles the main looper so the dialog's result is handled
 * before the next print.
 */
package com.selderix.i9000s.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Hashtable;

/** Opens the PIN pad, types 12 (refused: too short), then 123456 and OK; prints the encrypted PIN block. */
@RunWith(RobolectricTestRunner.class)
public class PinPadExample {
    @Test
    public void enterPin() throws Exception {
        System.setProperty("selderix.keydir", Files.createTempDirectory("keys").toString());
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        events.injectKeys(controller);
        Hashtable<String, Object> entry = new Hashtable<>();
        entry.put("pinEntryTimeout", "30");
        controller.startPinEntry(entry);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pad = ShadowDialog.getLatestDialog();
        StringBuilder layout = new StringBuilder();
        int[] keys = {R.id.security_key1, R.id.security_key2, R.id.security_key3, R.id.security_key4, R.id.security_key5,
                R.id.security_key6, R.id.security_key7, R.id.security_key8, R.id.security_key9, R.id.security_key0};
        // Appends each button's label in key order, which gives the ten-digit layout line.
        for (int id : keys) layout.append(((Button) pad.findViewById(id)).getText());
        System.out.println("shuffled keypad (positions 1..9,0): " + layout);
        type(pad, keys, "12");
        // The short entry leaves the dialog open; events.log shows which results have arrived so
        // far.
        System.out.println("after OK with 2 digits, dialog showing: " + pad.isShowing() + ", results: " + events.log);
        // The two digits stay entered, so adding 3456 makes 123456.
        type(pad, keys, "3456");
        System.out.println(events.await("onReturnPinEntryResult", 2000));
    }

    private static void type(Dialog pad, int[] keys, String digits) {
        for (char d : digits.toCharArray())
            for (int id : keys)
                if (((Button) pad.findViewById(id)).getText().charAt(0) == d) pad.findViewById(id).performClick();
        pad.findViewById(R.id.security_key_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
