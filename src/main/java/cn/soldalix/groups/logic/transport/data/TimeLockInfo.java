package cn.soldalix.groups.logic.transport.data;

public class TimeLockInfo {
    private boolean locked;

    public boolean isLocked() {
        return locked;
    }

}
