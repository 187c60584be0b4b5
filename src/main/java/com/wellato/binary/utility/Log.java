/*
 * Forwards each message unchanged to android.util.Log.d under the caller's tag.
 */
package com.wellato.binary.utility;

/**
 * The plug-in's debug log, written to Android's log.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
