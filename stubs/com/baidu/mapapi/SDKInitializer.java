// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi), which no registry serves.
// There is no map engine here to start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
