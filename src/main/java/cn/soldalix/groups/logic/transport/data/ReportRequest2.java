/*
 * Request carrying the sender, group, msgId, sdate and noTempletReport, serialized with Gson.
 * Because it extends BaseResp, any fields BaseResp declares are serialized too.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ReportRequest2  extends BaseResp {
    public String fromUserId;
    public String groupId;
    public String msgId;
    public String sdate;
    public String noTempletReport;

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
