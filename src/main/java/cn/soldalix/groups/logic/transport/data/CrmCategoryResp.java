package cn.soldalix.groups.logic.transport.data;

// The product catalogue, read as a ContractDetail (its productManages) by the screens that ask for it.
public class CrmCategoryResp extends ContractDetail {
}
