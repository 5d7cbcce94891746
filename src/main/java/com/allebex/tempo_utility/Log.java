package com.allebex.tempo_utility;

/**
 * The app's logging entry point; hands each message on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
