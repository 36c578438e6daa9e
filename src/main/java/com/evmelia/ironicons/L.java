/*
 * Logging helpers that write at error level under one tag. A Set is logged one element per entry,
 * and a long array through Arrays.toString. The varargs form joins all arguments into one
 * parenthesized, comma-separated line and also expands int arrays.
 */
package com.evmelia.ironicons;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Set;

class L {

    private static final String TAG = "Ironicons";

    static void og(Object object) {
        if (object instanceof Set) {
            Set<?> set = (Set<?>) object;
            for (Object obj : set) {
                // Each element is logged as a separate entry.
                og(obj.toString());
            }
        } else if (object instanceof long[]) {
            Log.e(TAG, Arrays.toString((long[]) object));
        } else {
            Log.e(TAG, String.valueOf(object));
        }
    }

    /**
     * A call with one argument resolves to og(Object), so this form handles only calls with zero
     * or two or more arguments.
     */
    static void og(Object... args) {
        String[] strings = new String[args.length];
        int i = 0;
        for (Object object : args) {
            if (object instanceof long[]) {
                strings[i] = Arrays.toString((long[]) object);
            } else if (object instanceof int[]) {
                strings[i] = Arrays.toString((int[]) object);
            } else {
                strings[i] = String.valueOf(object);
            }
            i++;
        }
        Log.e(TAG, "(" + TextUtils.join(",", strings) + ")");
    }
}
