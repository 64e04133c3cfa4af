// Stand-in for the pen SDK's PenLog (com.midera.tqlpencomm.util), which no registry serves: logs
// through android.util.Log.
package com.midera.tqlpencomm.util;

import android.util.Log;

public class PenLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
