package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class NotifyGroupResp extends BaseResp {
    private List<NotifyGroupResp.Group> groups;
    private Long version;

    public List<NotifyGroupResp.Group> getGroups() {
        return groups;
    }

    public Long getVersion() {
        return version;
    }

    public static class Group implements Serializable {
    }
}
