package cn.soldalix.groups.utils.classutil;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.soldalix.groups.logic.transport.data.ClassUtilData;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;

/**
 * The connection to the class tool's TCP server. Each line it sends is a JSON list (or a single)
 * {@link ClassUtilData.TcpResponse}; lines are handed to the listener on the main thread. The
 * listener also hears the connection state: 0 closed, 1 connected.
 */
public class ClassUtilTcpManager {

    public static ClassUtilTcpManager instance;

    public interface TcpListener {
        void onTcpStateChanged(int state);

        void onTcpResponses(List<ClassUtilData.TcpResponse> tcpResponses);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TcpListener listener;
    private Socket socket;
    private OutputStream output;

    public static synchronized ClassUtilTcpManager getInstance() {
        if (instance == null) {
            instance = new ClassUtilTcpManager();
        }
        return instance;
    }

    /** Closes the connection and drops the shared instance. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.listener = null;
            instance.release();
            instance = null;
        }
    }

    public void setListener(TcpListener listener) {
        this.listener = listener;
    }

    public void connect(final String ip, final Integer port) {
        release();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(ip, port), 10000);
                    synchronized (ClassUtilTcpManager.this) {
                        socket = s;
                        output = s.getOutputStream();
                    }
                    postState(1);
                    read(s);
                } catch (IOException e) {
                    FileLogger.errorWithThrowable("ClassUtilTcpManager", "connect error", e);
                } finally {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    postState(0);
                }
            }
        }, "ClassUtilTcp").start();
    }

    private void read(Socket s) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            final List<ClassUtilData.TcpResponse> responses = parse(line.trim());
            if (responses.isEmpty()) {
                continue;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TcpListener l = listener;
                    if (l != null) {
                        l.onTcpResponses(responses);
                    }
                }
            });
        }
    }

    private static List<ClassUtilData.TcpResponse> parse(String json) {
        try {
            if (json.startsWith("[")) {
                List<ClassUtilData.TcpResponse> list = GsonUtil.getGson().fromJson(json,
                        new TypeToken<ArrayList<ClassUtilData.TcpResponse>>() {
                        }.getType());
                return list == null ? Collections.<ClassUtilData.TcpResponse>emptyList() : list;
            }
            if (json.startsWith("{")) {
                ClassUtilData.TcpResponse one = GsonUtil.getGson().fromJson(json, ClassUtilData.TcpResponse.class);
                if (one != null) {
                    return Collections.singletonList(one);
                }
            }
        } catch (RuntimeException e) {
            FileLogger.warn("ClassUtilTcpManager", "bad message: " + json);
        }
        return Collections.emptyList();
    }

    private void postState(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TcpListener l = listener;
                if (l != null) {
                    l.onTcpStateChanged(state);
                }
            }
        });
    }

    /** Sends one line of text to the class tool. */
    public void send(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream out;
                synchronized (ClassUtilTcpManager.this) {
                    out = output;
                }
                if (out == null) {
                    FileLogger.warn("ClassUtilTcpManager", "send but not connected");
                    return;
                }
                try {
                    out.write((text + "\n").getBytes("UTF-8"));
                    out.flush();
                } catch (IOException e) {
                    FileLogger.errorWithThrowable("ClassUtilTcpManager", "send error", e);
                }
            }
        }, "ClassUtilTcpSend").start();
    }

    /** Closes the connection. */
    public synchronized void release() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            output = null;
        }
    }
}
