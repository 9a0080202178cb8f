/*
 * Checks the on-screen PIN pad shown by startPinEntry. A two-digit entry is refused, with the
 * dialog left open and no result reported. Two more digits then make a four-digit PIN that is
 * masked on screen, encrypted and returned with a KSN. The press helper is reused by the reader
 * handler test.
 */
package com.selderix.i9000s.api.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.R;
import com.selderix.i9000s.api.SelderixDeviceController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class PinPadApiTest {
    /**
     * Key ids are listed in digit order, but press does not rely on this order; it matches each
     * button by its label.
     */
    static final int[] KEYS = {R.id.security_key0, R.id.security_key1, R.id.security_key2, R.id.security_key3,
            R.id.security_key4, R.id.security_key5, R.id.security_key6, R.id.security_key7, R.id.security_key8,
            R.id.security_key9};

    @Rule
    public TemporaryFolder keyDir = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("selderix.keydir");
    }

    @Test
    public void pinOfFourDigitsIsEncryptedAfterAShortOneIsRefused() throws Exception {
        System.setProperty("selderix.keydir", keyDir.getRoot().getPath());
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        events.injectKeys(controller);
        Hashtable<String, Object> entry = new Hashtable<>();
        entry.put("pinEntryTimeout", "-1");
        controller.startPinEntry(entry);
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        press(dialog, "12");
        dialog.findViewById(R.id.security_key_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(events.log.isEmpty());

        press(dialog, "34");
        EditText field = dialog.findViewById(R.id.security_password);
        assertEquals("1234", field.getText().toString());
        // The transformation method turns each of the four digits into a dot.
        assertEquals("....", field.getTransformationMethod().getTransformation(field.getText(), field).toString());
        dialog.findViewById(R.id.security_key_ok).performClick();
        events.await("onReturnPinEntryResult ENTERED", 2000);
        Hashtable<String, String> data = events.arg("onReturnPinEntryResult", 1);
        assertEquals("FFFF9876543212000001", data.get("KSN"));
        assertEquals(16, data.get("epb").length());
        assertFalse(dialog.isShowing());
    }

    /**
     * Searches all ten keys for each digit's label, so it works whichever digit each button shows.
     * A digit with no matching label is skipped silently.
     */
    public static void press(Dialog dialog, String digits) {
        for (char d : digits.toCharArray()) {
            for (int id : KEYS) {
                Button b = dialog.findViewById(id);
                if (b.getText().toString().equals(String.valueOf(d))) b.performClick();
            }
        }
    }
}
