package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class ApprovalRequest implements Serializable {
    public List<ApprovalMetaData> metaDatas;
}
