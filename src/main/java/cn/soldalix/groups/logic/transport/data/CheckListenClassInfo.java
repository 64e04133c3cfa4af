package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class CheckListenClassInfo implements Serializable {
    public Integer checkTime;

    public String toJson54() {
        return GsonUtil.getGson().toJson(this);
    }
}
