package cn.soldalix.groups.utils.task;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs work after a delay, once or repeatedly, on a background thread or on the main thread.
 * Work is known by a tag; starting work under a tag that is in use replaces the old work.
 */
public class TaskScheduler {

    private static TaskScheduler instance;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, ScheduledFuture<?>> tasks = new HashMap<String, ScheduledFuture<?>>();

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public Builder newTask() {
        return new Builder(this);
    }

    /** Stops the work of the tag, if any. */
    public synchronized void cancel(String tag) {
        ScheduledFuture<?> future = tasks.remove(tag);
        if (future != null) {
            future.cancel(false);
        }
    }

    synchronized void schedule(final Builder b) {
        if (b.task == null) {
            return;
        }
        if (b.tag != null) {
            cancel(b.tag);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (b.mainThread) {
                    mainHandler.post(b.task);
                } else {
                    b.task.run();
                }
                if (!b.repeat && b.tag != null) {
                    synchronized (TaskScheduler.this) {
                        tasks.remove(b.tag);
                    }
                }
            }
        };
        ScheduledFuture<?> future = b.repeat
                ? executor.scheduleWithFixedDelay(run, b.delayMillis, Math.max(1L, b.delayMillis), TimeUnit.MILLISECONDS)
                : executor.schedule(run, b.delayMillis, TimeUnit.MILLISECONDS);
        if (b.tag != null) {
            tasks.put(b.tag, future);
        }
    }

    /** Describes one piece of work; {@link #start()} hands it to the scheduler. */
    public static class Builder {
        private final TaskScheduler scheduler;
        String tag;
        long delayMillis;
        boolean repeat;
        boolean mainThread;
        Runnable task;

        Builder(TaskScheduler scheduler) {
            this.scheduler = scheduler;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The delay before the first run, and between runs when repeating. */
        public Builder setDelay(long delay, TimeUnit unit) {
            this.delayMillis = unit.toMillis(delay);
            return this;
        }

        public Builder repeat() {
            this.repeat = true;
            return this;
        }

        public Builder mainThread() {
            this.mainThread = true;
            return this;
        }

        public Builder setTask(Runnable task) {
            this.task = task;
            return this;
        }

        public void start() {
            scheduler.schedule(this);
        }
    }
}
