// Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics): only Umeng's POMs are served.
// No analytics service is here: events and page times are dropped.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
