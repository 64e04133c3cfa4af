// Stand-in for Umeng's UMConfigure (com.umeng.commonsdk): only Umeng's POMs are served.
// No analytics service is here: init does nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
