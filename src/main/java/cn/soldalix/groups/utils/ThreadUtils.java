package cn.soldalix.groups.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work for views.
 */
public class ThreadUtils {

    /** Work for a background thread. */
    public abstract static class BackgroundTask implements Runnable {
        @Override
        public void run() {
            doInBackground();
        }

        protected abstract void doInBackground();
    }

    /** A shared pool for background tasks. */
    public static class TaskExecutor {
        private static final TaskExecutor INSTANCE = new TaskExecutor();
        private final ExecutorService pool = Executors.newCachedThreadPool();

        public static TaskExecutor getInstance() {
            return INSTANCE;
        }

        public void execute(Runnable task) {
            pool.execute(task);
        }
    }
}
