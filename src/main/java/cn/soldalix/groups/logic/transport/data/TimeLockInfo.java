package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class TimeLockInfo implements Serializable {
    private boolean locked;

    public boolean isLocked() {
        return locked;
    }

}
