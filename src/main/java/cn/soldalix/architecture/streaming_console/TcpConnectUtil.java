/*
 * Shares one connection object through getInstance; release() closes the stream and socket and
 * clears the static instance, so the next getInstance builds a new object with no listeners.
 * onMessage connects on an IO thread, sends a handshake line, and reports "connected". It then
 * runs the read loop on that same thread until the stream ends. Failed connects are retried
 * immediately, up to ten times. Status changes reach the toggle listener on the main thread, and
 * parsed replies reach the result listener there too.
 */
package cn.soldalix.architecture.streaming_console;

import cn.soldalix.groups.logic.transport.data.BaseResp2;
import cn.soldalix.groups.logic.transport.data.CommandMsg;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Holds one TCP connection to a console host. onMessage connects, send and publish write text
 * lines, and each received JSON object is parsed as BaseResp2 and passed to the result listener.
 */
public class TcpConnectUtil implements ConsoleListener<CommandMsg>{
    private Socket socket;
    private PrintWriter writer;
    private InputStream inputStream;
    /**
     * Counts failed connection attempts on this instance. Once it reaches 10, the next failure
     * stops retrying.
     */
    int reconnectCount = 0;
    ConsoleListener.ToggleListener statusListener;
    private ConsoleListener.ResultListener messageListener;
    private String host;

    /**
     * Cleared by release(), so the next getInstance() creates a fresh object.
     */
    public static TcpConnectUtil instance;

    /**
     * Synchronized so that simultaneous first calls create only one instance.
     */
    public static synchronized TcpConnectUtil getInstance() {
        if (instance == null) {
            instance = new TcpConnectUtil();
        }
        return instance;
    }

    private TcpConnectUtil(){
    }

    @Override
    public void setCheckListener(ConsoleListener.ToggleListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setResultListener(ConsoleListener.ResultListener listener) {
        this.messageListener = listener;
    }

    @Override
    public void publish(CommandMsg msg) {
        // The message is serialized to JSON and sent as a single line.
        send(msg.toJsonString());
    }

    @Override
    public void onMessage(final String host) {
        // Kept in a field because the retry in the catch block reconnects to this stored host.
        this.host = host;
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    // This blocks until the connection opens or fails. It runs on an IO scheduler
                    // thread, so the caller of onMessage is not blocked.
                    socket = new Socket(TcpConnectUtil.this.host, 20006);
                    FileLogger.debug("TcpConnectUtil", "init: success");
                    // The autoflush writer pushes each println out; send also calls flush
                    // explicitly.
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    inputStream = socket.getInputStream();
                    // The handshake goes through send, which queues the write on another IO
                    // thread.
                    send("{VBOX&VLive}");
                    postStatus(true);
                    // startReceiving subscribes on the trampoline scheduler, so the read loop runs
                    // on this same IO thread and holds it until the stream ends or fails.
                    startReceiving();
                } catch (IOException e) {
                    e.printStackTrace();
                    FileLogger.error("TcpConnectUtil", "init: Error");
                    // Each retry schedules a new task right away, with no delay. Trace: the first
                    // failure sees count 0 and retries. The failure that sees count 9 raises it to
                    // 10 and retries once more. The failure after that reports false, so there are
                    // 11 attempts in all.
                    if (reconnectCount < 10) {
                        FileLogger.warn("TcpConnectUtil", "reconnection: count " + reconnectCount);
                        reconnectCount++;
                        onMessage(TcpConnectUtil.this.host);
                    } else {
                        FileLogger.error("TcpConnectUtil", "reconnection fail");
                        postStatus(false);
                    }
                }
            }
        });
    }

    /**
     * The host's replies are JSON objects sent one after another. Each is read whole as a JSON
     * value, so a reply split across reads, or several replies in one read, each reach the listener
     * whole.
     */
    public void startReceiving(){
        // The stream is null until onMessage has connected at least once.
        if (inputStream == null) {
            FileLogger.error("TcpConnectUtil", "loopMessage: inputSteam is Null");
            return;
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws IOException {
                // Decodes with the platform default charset; the reader keeps a multi-byte
                // character cut between reads whole. Lenient, it reads one JSON value after another.
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                reader.setLenient(true);
                FileLogger.debug("TcpConnectUtil", "loopMessage: loopMessage start");
                // Stops at end of stream. If release() closes the stream during a blocking
                // read, the read throws and the error reaches onError.
                while (inputStream != null && reader.peek() != JsonToken.END_DOCUMENT) {
                    emitter.onNext(JsonParser.parseReader(reader).toString());
                }
                FileLogger.debug("TcpConnectUtil", "loopMessage: loopMessage end");
                // A stream that ends normally is reported as a disconnect. A read that throws goes
                // to onError instead.
                postStatus(false);
            }
        }).subscribeOn(Schedulers.trampoline())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<String>() {
              // This observer runs on the main thread because of observeOn. dispatchMessage and
              // notifyStatus are therefore called there.
              @Override
              public void onSubscribe(Disposable d) {

              }

              @Override
              public void onNext(String message) {
                  if (StringUtil.isNotEmpty(message)) {
                      FileLogger.debug("TcpConnectUtil", "loopMessage: message = " + message);
                      try {

                          // A reply that BaseResp2 cannot parse is logged and dropped. The read
                          // loop keeps going.
                          BaseResp2 rsp = BaseResp2.parseJson(message);
                          dispatchMessage(rsp);
                      }catch (Exception e){
                          FileLogger.warn("TcpConnectUtil", "loopMessage Warning: message = " + message);
                      }

                  } else {
                      FileLogger.error("TcpConnectUtil", "loopMessage: message isNull");
                  }
              }

              @Override
              public void onError(Throwable e) {
                  FileLogger.error("TcpConnectUtil", "loopMessage: " + e.toString());
                  // This calls the listener directly rather than through postStatus, since onError
                  // already runs on the main thread.
                  notifyStatus(false);
              }

              @Override
              public void onComplete() {

              }
          });
    }

    /**
     * If no result listener is set, the parsed reply is dropped.
     */
    public void dispatchMessage(BaseResp2 msg) {
        if (messageListener != null) {
            messageListener.onResult(msg);
        }
    }

    public void notifyStatus(boolean connected) {
        if (statusListener != null) statusListener.onToggle(connected);
    }

    public void postStatus(final boolean connected) {
        // Hops to the main thread, so a status raised on an IO thread reaches the listener there.
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                notifyStatus(connected);
            }
        });
    }

    /**
     * Listeners and reconnectCount stay on this old object and do not carry over to the next
     * instance.
     */
    public void release() {
        FileLogger.debug("TcpConnectUtil", "releaseTcpConnectUtil: ");
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    public void send(final String message) {
        // Before a successful connect there is no writer. The message is dropped, not queued.
        if (writer == null) {
            FileLogger.debug("TcpConnectUtil", "send: PrintWriter is Null");
            return;
        }
        // The write runs on an IO scheduler thread, so send never blocks its caller on the
        // network.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug("TcpConnectUtil", "send:" + message);
                writer.println(message);
                writer.flush();
            }
        });
    }
}
