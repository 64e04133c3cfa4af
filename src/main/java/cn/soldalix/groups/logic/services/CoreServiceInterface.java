package cn.soldalix.groups.logic.services;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.soldalix.groups.ServiceCallback;

/**
 * What the application asks of CoreService: the push connection, login state, transfers and the
 * callback that reports back. CoreService hands out a Stub; the application binds it in the same
 * process.
 */
public interface CoreServiceInterface extends IInterface {

    String DESCRIPTOR = "cn.soldalix.groups.logic.services.CoreServiceInterface";

    void kickOut(String msg) throws RemoteException;

    void registerCallback2(ServiceCallback callback) throws RemoteException;

    void unregisterCallback2(ServiceCallback callback) throws RemoteException;

    void notifyState(String itemKey, String appData, String groupNumber, String metaGroupId) throws RemoteException;

    boolean logout(boolean needClear) throws RemoteException;

    void sendEvent(String contentType, String appData, String groupNumber) throws RemoteException;

    void setConnectionEnabled(boolean enable) throws RemoteException;

    void resetMqtt() throws RemoteException;

    /** The activity now in front. */
    void notifyComponentChanged(ComponentName name) throws RemoteException;

    void updateTransfer(long id, String itemKey, String serverId, String groupNumber, String metaGroupId,
                        String p2P, boolean notifyProgress) throws RemoteException;

    long getTransferStatus(long id) throws RemoteException;

    int publish(String serverURI, String clientId, String name, String password, String phone,
                boolean needAsync, String userId) throws RemoteException;

    /** The service's side, a local binder. */
    abstract class Stub extends Binder implements CoreServiceInterface {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process; null for any other binder. */
        public static CoreServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof CoreServiceInterface ? (CoreServiceInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
