package cn.soldalix.groups.utils.task;

/**
 * Work run by {@link TaskScheduler}.
 */
public class ScheduledTask {

    /** The work itself. */
    public interface Action extends Runnable {
    }
}
