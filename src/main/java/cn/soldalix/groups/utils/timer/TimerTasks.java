package cn.soldalix.groups.utils.timer;

/**
 * Work for timers.
 */
public class TimerTasks {

    public interface RunTask extends Runnable {
    }
}
