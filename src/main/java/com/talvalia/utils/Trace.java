/*
 * Wraps android.util.Log under one tag, writing only while the static DEBUG flag, false by
 * default, is true.
 */
package com.talvalia.utils;

import android.util.Log;

public class Trace {
    public static final String TAG = "Jack";
    public static boolean DEBUG = false;

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Writes at warn level, the same as w.
     */
    public static void i(String msg) {
        if (DEBUG) {
            Log.w(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (DEBUG) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

}
