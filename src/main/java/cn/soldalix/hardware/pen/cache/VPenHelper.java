/*
 * Keeps one shared pen connection and passes every pen event to a session object and to any
 * registered listeners. getPenComm creates the communication agent, the PenSignalImpl session and
 * the event proxy together, the first time it is called; getSession calls it as well. Until one of
 * them has run, connect, isBound and both disconnect methods do nothing and return false where
 * they return a value. connect stores the device so that disconnect can later use its mac. Events
 * from the agent are handed to TaskExecutor and reach the session first, then the listeners in the
 * order they were added.
 */
package cn.soldalix.hardware.pen.cache;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.task.TaskExecutor;
import cn.soldalix.hardware.pen.PenSignalCallback;
import cn.soldalix.hardware.pen.PenSignalImpl;

import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.listener.PenCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class VPenHelper {

    private PenCommAgent penComm;

    /**
     * A copy-on-write list lets the dispatch loop iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private List<PenCallback> listeners = new CopyOnWriteArrayList<>();

    private PenSignalImpl session;

    /**
     * Set only by a connect call that passes the null check; until then disconnect() does nothing.
     */
    private BLEDevice bindInfo;

    private ConnectListener connectListener;

    private VPenHelper() {
    }

    public static VPenHelper getInstance() {
        return Holder.INSTANCE;
    }

    public void disconnect() {
        if (penComm!=null&&bindInfo!=null){
            penComm.disconnect(bindInfo.mac);
        }

    }

    public void addListener(PenSignalCallback listener) {
        // The contains check stops the same listener, by equals, from getting each event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setConnectListener(ConnectListener Listener) {
        this.connectListener = Listener;
    }

    /**
     * Takes the mac directly instead of using bindInfo.
     */
    public void disconnectAddress(String macs) {
        if (penComm != null)
            penComm.disconnect(macs);

    }

    /**
     * Returns false without changing any state when getPenComm has not run or bindInfo is null.
     * The session's address and user id are set before penComm.connect is called. The connect listener
     * then gets the result together with the bind flag, user id and mac from bindInfo.
     */
    public boolean connect(BLEDevice bindInfo) {
        if (penComm == null || bindInfo == null)
            return false;
        this.bindInfo = bindInfo;
        session.setAddress(bindInfo.mac);
        session.setUserId(bindInfo.userId);
        boolean rs = penComm.connect(bindInfo.mac);
        if (connectListener != null) {
            connectListener.onConnectResult(rs, this.bindInfo.isBindConnect, this.bindInfo.userId, this.bindInfo.mac);
        }
        FileLogger.debug("VPenHelper", "connect to vpen rs= " + rs);
        return rs;
    }

    public PenCommAgent getPenComm() {
        if (penComm == null) {
            synchronized (this) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating a session and registering a second callback.
                if (penComm == null) {
                    penComm = PenCommAgent.getInstance(MGApp.getInstance());
                    // The session is built before registerCallback because the proxy captures it
                    // and forwards every event to it.
                    session = new PenSignalImpl(penComm);
                    registerCallback(session);
                }

            }
        }
        return penComm;
    }

    public void removeListener(PenSignalCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Reports the agent's connection state for the address; this is false before getPenComm has
     * run.
     */
    public boolean isBound(String address) {
        if (penComm == null) {
            return false;
        }
        return penComm.isConnected(address);
    }


    public PenSignalImpl getSession() {
        if (session == null) {
            synchronized (this) {
                // getPenComm creates the session as a side effect, so nothing else is needed here.
                if (session == null) {
                    getPenComm();
                }
            }
        }
        return session;
    }

    private void registerCallback(PenSignalImpl penSignal) {
        // Each PenCallback method goes through this single handler, so methods later added to the
        // interface are forwarded without changes here.
        Object instance = Proxy.newProxyInstance(VPenHelper.class.getClassLoader(), new Class[]{PenCallback.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, final Object[] args) {
                        // 在后台线程把回调分发给会话和所有监听器
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The session call and the loop share one try, so an exception
                                // from the session or from any listener means the listeners after
                                // it miss that event.
                                try {
                                    if (penSignal != null) {
                                        method.invoke(penSignal, args);
                                    }
                                    for (PenCallback listener : listeners) {
                                        method.invoke(listener, args);
                                    }
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The agent gets null at once, before the task has run, so nothing a
                        // listener returns ever reaches the agent.
                        return null;
                    }
                });
        penComm.setCallback((PenCallback) instance);
    }

    public interface ConnectListener {
        void onConnectResult(boolean isConnected, boolean isBindConnect, String uid, String mac);
    }

    /**
     * INSTANCE is created when Holder is first touched, which is the first getInstance call, and
     * not when VPenHelper is loaded.
     */
    public static class Holder {
        private static VPenHelper INSTANCE = new VPenHelper();
    }
}
