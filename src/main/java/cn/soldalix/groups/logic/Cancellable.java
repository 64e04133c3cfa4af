package cn.soldalix.groups.logic;

/**
 * 取消接口
 */
public interface Cancellable {
    /**
     * 取消
     */
    boolean cancel();

    /**
     * 是否被取消
     */
    boolean isCancelled();
}
