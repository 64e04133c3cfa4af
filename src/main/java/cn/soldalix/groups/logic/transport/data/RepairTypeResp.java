package cn.soldalix.groups.logic.transport.data;

public class RepairTypeResp extends ItemListResp {
}
