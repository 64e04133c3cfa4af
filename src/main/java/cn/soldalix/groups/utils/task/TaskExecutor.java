package cn.soldalix.groups.utils.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background threads: a pool for tasks, a handler on a worker thread and one on the main
 * thread.
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler handler;

    /** Creates the executor at start-up. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new TaskExecutor();
        }
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    /** A handler on a worker thread. */
    public synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("TaskExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
