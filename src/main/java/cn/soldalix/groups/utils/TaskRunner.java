package cn.soldalix.groups.utils;

import android.os.AsyncTask;

/**
 * Runs an AsyncTask on the shared thread pool, so tasks run side by side.
 */
public class TaskRunner {

    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task, Object... params) {
        if (task != null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
}
