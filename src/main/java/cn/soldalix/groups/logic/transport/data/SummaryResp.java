package cn.soldalix.groups.logic.transport.data;

public class SummaryResp extends BaseResp {
}
