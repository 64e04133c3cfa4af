package cn.soldalix.groups.utils.callback;

/**
 * 执行任务回调
 */
public interface RunTask {

    /**
     * 任务执行时的回调接口
     */
    void run();
}
