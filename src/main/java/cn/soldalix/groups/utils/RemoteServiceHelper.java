/*
 * Thin static wrappers that forward calls to the core service from MGApp.getCoreService(), letting
 * the RemoteException from each call reach the caller.
 */
package cn.soldalix.groups.utils;

import android.os.RemoteException;

import cn.soldalix.groups.MGApp;

public class RemoteServiceHelper {

    /**
     * Does nothing with msg.
     */
    public static void ignore(String msg) {
    }

    public static long getRemoteLong(final long msgId)
            throws RemoteException {
        return MGApp.getCoreService().getTransferStatus(msgId);
    }

    /**
     * Shorthand for the seven-argument overload with show set to true.
     */
    public static void sendRemote(final long msgId, final String feature,
                                  final String category, final String stat, final String ext,
                                  final String userId)
            throws RemoteException {
        MGApp.getCoreService().updateTransfer(msgId, feature, category, stat, ext, userId, true);
    }

    public static void sendRemote(final long msgId, final String feature,
                                  final String category, final String stat, final String ext,
                                  final String userId, final boolean show)
            throws RemoteException {
        MGApp.getCoreService().updateTransfer(msgId, feature, category, stat, ext, userId, show);
    }

    /**
     * Passes the flag to the core service's logout and returns its boolean result.
     */
    public static boolean queryRemoteFlag(final boolean enableRemoteNotification)
            throws RemoteException {
        return MGApp.getCoreService().logout(enableRemoteNotification);
    }


}
