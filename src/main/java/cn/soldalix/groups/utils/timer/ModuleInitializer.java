package cn.soldalix.groups.utils.timer;

import java.util.concurrent.TimeUnit;

import cn.soldalix.groups.utils.task.TaskScheduler;

/**
 * Timers known by tag, on {@link TaskScheduler}.
 */
public class ModuleInitializer {

    private static final ModuleInitializer INSTANCE = new ModuleInitializer();

    public static ModuleInitializer getInstance() {
        return INSTANCE;
    }

    public ScheduledTask newTask() {
        return new ScheduledTask(TaskScheduler.getInstance().newTask());
    }

    public void cancel(String tag) {
        TaskScheduler.getInstance().cancel(tag);
    }

    /** One timer: tag, delay, thread and work, then {@link #start()}. */
    public static class ScheduledTask {
        private final TaskScheduler.Builder builder;

        ScheduledTask(TaskScheduler.Builder builder) {
            this.builder = builder;
        }

        public ScheduledTask tag(String tag) {
            builder.setTag(tag);
            return this;
        }

        public ScheduledTask delay(long delay, TimeUnit unit) {
            builder.setDelay(delay, unit);
            return this;
        }

        public ScheduledTask mainThread() {
            builder.mainThread();
            return this;
        }

        public ScheduledTask task(TimerTasks.RunTask task) {
            builder.setTask(task);
            return this;
        }

        public void start() {
            builder.start();
        }
    }
}
