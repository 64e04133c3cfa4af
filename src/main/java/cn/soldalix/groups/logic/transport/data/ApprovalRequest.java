package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ApprovalRequest {
    public List<ApprovalMetaData> metaDatas;
}
