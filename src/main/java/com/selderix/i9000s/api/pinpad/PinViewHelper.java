/*
 * Builds a numeric PIN-entry view whose ten digit buttons get a freshly shuffled layout each time
 * the constructor runs. The constructor reads an input mode and a comma-separated list of allowed
 * PIN lengths from the bundle, caps entry at the largest length, and wires the digit, delete,
 * cancel and OK buttons to the password field. Each change to the entered PIN is reported through
 * the onInput, onEnter and onCancel hooks, which do nothing here and are meant to be overridden.
 * Callers then take the finished view from getView.
 */
package com.selderix.i9000s.api.pinpad;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selderix.i9000s.api.R;

import java.security.SecureRandom;

public class PinViewHelper {
    /**
     * Only passed to CustomPasswordTransformationMethod, which the password field uses to render
     * what has been typed.
     */
    private final static String DEFAULT_TRANSFORMATION = ".";
    View mView;
    /**
     * Shared by the constructor, which computes it, and the digit listeners, which refuse input
     * once the field holds this many characters.
     */
    int maxLen = 0;

    /**
     * Needed because View.setBackground, used on each digit button, only exists from this API
     * level.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public PinViewHelper(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.security_pin_dialog, container, false);
        // Mode 1 reports real digits to onInput; any other value reports only a masked key code.
        final int mode = savedInstanceState.getInt("mode", 0);
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        final EditText password = (EditText) ret.findViewById(R.id.security_password);
        if (mode == 1) {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        CustomPasswordTransformationMethod mTransformationMethod = new CustomPasswordTransformationMethod(DEFAULT_TRANSFORMATION);
        password.setInputType(inputType);
        password.setTransformationMethod(mTransformationMethod);
        String supportPinLen = savedInstanceState.getString("supportPinLen");
        // Each entry should be an allowed PIN length, for example "4,6".
        String[] supportPin = supportPinLen.split(",");
        int pinLen = supportPin.length;
        int curLen = maxLen;
        // Keeps the largest entry that parses; an entry that does not parse falls back to the
        // current maximum, so it changes nothing. For "4,x,6" the loop ends with maxLen 6.
        for (int i = 0; i < pinLen; i++) {
            try {
                curLen = Integer.parseInt(supportPin[i]);
            } catch (NumberFormatException e) {
                curLen = maxLen;
            }
            if (curLen > maxLen)
                maxLen = curLen;
        }
        // Falls back to 6 when no entry gave a positive length, for example when the string is
        // empty.
        if (maxLen == 0)
            maxLen = 6;
        // Button ids in their layout order; randomNumKey shuffles this array in place.
        int[] ids = new int[]{
                R.id.security_key0, R.id.security_key1, R.id.security_key2, R.id.security_key3, R.id.security_key4,
                R.id.security_key5, R.id.security_key6, R.id.security_key7, R.id.security_key8, R.id.security_key9};

        final Drawable[] drawables = new Drawable[]{
                ret.getResources().getDrawable(R.drawable.key_0_selector)
                , ret.getResources().getDrawable(R.drawable.key_1_selector)
                , ret.getResources().getDrawable(R.drawable.key_2_selector)
                , ret.getResources().getDrawable(R.drawable.key_3_selector)
                , ret.getResources().getDrawable(R.drawable.key_4_selector)
                , ret.getResources().getDrawable(R.drawable.key_5_selector)
                , ret.getResources().getDrawable(R.drawable.key_6_selector)
                , ret.getResources().getDrawable(R.drawable.key_7_selector)
                , ret.getResources().getDrawable(R.drawable.key_8_selector)
                , ret.getResources().getDrawable(R.drawable.key_9_selector)
        };

        // Digit i is placed on whichever button id landed at position i, so the digits appear in a
        // different order on screen each time.
        int[] randomKey = randomNumKey(ids);
        for (int i = 0; i < ids.length; i++) {
            int id = randomKey[i];
            Button b = (Button) ret.findViewById(id);
            final String text = String.valueOf(i);
            b.setText(text);
            // The background comes from the digit, not the button, so each digit keeps its own key
            // image wherever it lands.
            b.setBackground(drawables[Integer.parseInt(text)]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String curPass = password.getText().toString();
                    // Extra presses after maxLen digits are silently dropped and trigger no
                    // onInput call.
                    if (curPass.length() >= maxLen) {

                    } else {
                        password.setText(curPass + text);
                        curPass = password.getText().toString();
                        // In mode 1 the listener gets the typed character itself; otherwise
                        // KEYCODE_STAR stands in for it, so the digit is not passed on.
                        if (mode == 1)
                            onInput(curPass.length(), text.charAt(0), false);
                        else
                            onInput(curPass.length(), KeyEvent.KEYCODE_STAR, false);
                    }
                }
            });
        }

        ret.findViewById(R.id.security_keydel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String curPass = password.getText().toString();
                int len = curPass.length();
                // Does nothing when the field is already empty, so onInput never sees a delete
                // below zero.
                if (len > 0) {
                    curPass = curPass.substring(0, len - 1);
                    len = curPass.length();
                    password.setText(curPass);
                    onInput(len, KeyEvent.KEYCODE_DEL, false);
                }

            }
        });
        // Returning true consumes the long press, so the plain delete click does not also fire
        // after it.
        ret.findViewById(R.id.security_keydel).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                password.setText("");
                onInput(0, KeyEvent.KEYCODE_CLEAR, true);
                return true;
            }
        });
        ret.findViewById(R.id.security_key_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the field's text as it is and only reports a clear with
                // longPressed set to true.
                onCancel();
                onInput(0, KeyEvent.KEYCODE_CLEAR, true);
            }
        });
        ret.findViewById(R.id.security_key_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the whole text as entered, even if it is shorter than any allowed length.
                onEnter(password.getText().toString());
            }
        });
        mView = ret;
    }

    public View getView() {
        return mView;
    }

    /**
     * onEnter, onInput and onCancel have empty bodies, so a subclass overrides them to receive the
     * keypad events.
     */
    public void onEnter(String password) {

    }

    public void onInput(int len, int keyCode, boolean longPressed) {
    }

    public void onCancel() {

    }

    /**
     * Shuffles the positions uniformly at random (Fisher-Yates). It modifies the
     * caller's array.
     */
    private int[] randomNumKey(int[] ids) {
        //alter key-pad
        int size = ids.length;
        SecureRandom random = new SecureRandom();
        for (int i = size - 1; i > 0; i--) {
            int random_a = i;
            // nextInt(i + 1) picks from 0 to i inclusive, so an element may stay where it is; for
            // ten ids the loop makes nine swaps, with i running from 9 down to 1.
            int random_b = random.nextInt(i + 1);
            int keyID = ids[random_a];
            ids[random_a] = ids[random_b];
            ids[random_b] = keyID;
        }
        return ids;
    }
}
