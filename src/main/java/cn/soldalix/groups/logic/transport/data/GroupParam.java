package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class GroupParam implements Serializable {
    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public static GroupParam fromJson(String json) {
        return GsonUtil.getGson().fromJson(json, GroupParam.class);
    }
}
