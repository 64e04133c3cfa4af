package cn.soldalix.groups.utils;

/**
 * Rx helpers.
 */
public class RxUtils {

    public static class Threads {
        /** Work on the io scheduler, results on the main thread. */
        public static <T> RxSchedulers.IoScheduler<T> background() {
            return RxSchedulers.IoScheduler.create();
        }
    }
}
