package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class CheckListenClassInfo {
    public Integer checkTime;

    public String toJson54() {
        return GsonUtil.getGson().toJson(this);
    }
}
