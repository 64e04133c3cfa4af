package cn.soldalix.groups.utils;

import android.os.RemoteException;

import cn.soldalix.groups.MGApp;

public class ImConnection {

    /** Sends the user's read receipts through the core service (CoreService.kickOut). */
    public static void syncReadState(String userId) {
        try {
            MGApp.getCoreService().kickOut(userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
