package cn.soldalix.groups.utils.task;

import android.content.Context;

/**
 * Sets up the shared task machinery when the application starts.
 */
public class ModuleInitializer {

    public static void init(Context context) {
        TaskExecutor.init(context);
        TaskScheduler.getInstance();
    }
}
