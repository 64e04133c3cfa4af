package cn.soldalix.groups.logic.transport.data;

public class LeaveApproverResp extends GroupRelationResp {
}
