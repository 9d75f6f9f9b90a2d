// Stand-in for the HOIN printer library's DebugLog (com.example.hoinprinterlib.utils.DebugLog):
// debug messages go to android.util.Log.
package com.example.hoinprinterlib.utils;

import android.util.Log;

public final class DebugLog {

    private static final String TAG = "HoinPrinter";

    private DebugLog() {
    }

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }
}
