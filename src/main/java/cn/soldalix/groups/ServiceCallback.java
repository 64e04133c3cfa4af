package cn.soldalix.groups;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What CoreService reports back to the application: intents to dispatch, transfer progress,
 * request results, and the state of the app's screens.
 */
public interface ServiceCallback extends IInterface {

    String DESCRIPTOR = "cn.soldalix.groups.ServiceCallback";

    /** Dispatches an intent to the app's listeners. */
    void dispatch(Intent intent) throws RemoteException;

    void onProgress(String sourceId, long id, long total, long currentSpeed) throws RemoteException;

    /** A request made in the service has finished: its result goes to the app. */
    void onResult(String uid, int code, Bundle data) throws RemoteException;

    /** The state of the app's activities. */
    int getState() throws RemoteException;

    boolean isForeground() throws RemoteException;

    /**
     * The application's side. It lives in the app's process and is handed to the service as a
     * local binder.
     */
    abstract class ServiceCallbackStub extends Binder implements ServiceCallback {

        public ServiceCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback behind a binder of this process; null for any other binder. */
        public static ServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ServiceCallback ? (ServiceCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public abstract void sendIntent(Intent intent);

        public abstract void callHttpRequest(String uid, int code, Bundle messageData);

        public abstract int getActivityState();

        @Override
        public void dispatch(Intent intent) {
            sendIntent(intent);
        }

        @Override
        public void onResult(String uid, int code, Bundle data) {
            callHttpRequest(uid, code, data);
        }

        @Override
        public int getState() {
            return getActivityState();
        }
    }
}
