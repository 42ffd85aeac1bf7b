/*
 * Stand-in for SafeDK's logger, which the ad SDK's build tooling puts into the app: it logs.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
