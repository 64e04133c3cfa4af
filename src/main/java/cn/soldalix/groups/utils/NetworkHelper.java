package cn.soldalix.groups.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.soldalix.groups.MGApp;

/**
 * Network state.
 */
public class NetworkHelper {

    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MGApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
