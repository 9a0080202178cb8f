package com.selderix.i9000s.api.pinpad;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows every character of the PIN field as the first character of the given mask text.
 */
public class CustomPasswordTransformationMethod extends PasswordTransformationMethod {
    private final char mMask;

    public CustomPasswordTransformationMethod(String mask) {
        mMask = mask.charAt(0);
    }

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        return new CharSequence() {
            public int length() {
                return source.length();
            }

            public char charAt(int index) {
                return mMask;
            }

            public CharSequence subSequence(int start, int end) {
                return source.subSequence(start, end).toString().replaceAll(".", String.valueOf(mMask));
            }

            public String toString() {
                return subSequence(0, length()).toString();
            }
        };
    }
}
