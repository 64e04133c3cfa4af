/*
 * Mutable completion flag.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 操作是否完成标记。
 */
public class CompleteFlag {

    private boolean isComplete;

    /**
     * Returns this so the flag can be set inline, for example new
     * CompleteFlag().setComplete(true).
     */
    public CompleteFlag setComplete(boolean complete) {
        isComplete = complete;
        return this;
    }

    public boolean isComplete() {
        return isComplete;
    }

}
