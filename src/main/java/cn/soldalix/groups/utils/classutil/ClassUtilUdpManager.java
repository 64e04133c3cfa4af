package cn.soldalix.groups.utils.classutil;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import cn.soldalix.groups.logic.transport.data.IpPortInfo;
import cn.soldalix.groups.utils.FileLogger;

/**
 * Listens on the local network for the class tool's announcement (a JSON {@link IpPortInfo}: the
 * address and port of its TCP server and the class's group), and tells the listener on the main
 * thread.
 */
public class ClassUtilUdpManager {

    /** The UDP port the class tool announces itself on. */
    public static final int PORT = 20005;

    private static ClassUtilUdpManager instance;

    public interface UdpListener {
        void onUdpResponse(@NonNull IpPortInfo ipPortInfo);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UdpListener listener;
    private DatagramSocket socket;
    private Thread thread;

    public static synchronized ClassUtilUdpManager getInstance() {
        if (instance == null) {
            instance = new ClassUtilUdpManager();
        }
        return instance;
    }

    /** Stops listening and drops the shared instance. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.stopReceiving();
            instance.listener = null;
            instance = null;
        }
    }

    public void setListener(UdpListener listener) {
        this.listener = listener;
    }

    public synchronized void startReceiving() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "ClassUtilUdp");
        thread.start();
    }

    private void receive() {
        try {
            socket = new DatagramSocket(PORT);
            socket.setBroadcast(true);
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String json = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                final IpPortInfo info;
                try {
                    info = IpPortInfo.parseJson(json);
                } catch (RuntimeException e) {
                    FileLogger.warn("ClassUtilUdpManager", "bad announcement: " + json);
                    continue;
                }
                if (info == null || info.ip == null || info.port == null) {
                    continue;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UdpListener l = listener;
                        if (l != null) {
                            l.onUdpResponse(info);
                        }
                    }
                });
            }
        } catch (SocketException e) {
            // closed by stopReceiving
        } catch (IOException e) {
            FileLogger.errorWithThrowable("ClassUtilUdpManager", "receive error", e);
        }
    }

    private synchronized void stopReceiving() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
