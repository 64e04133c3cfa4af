/*
 * Purchase record with a date string and two lists of ContractDetail.ContractProduct entries.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PurchaseInfo {
    public String purchaseDate;

    public List<ContractDetail.ContractProduct> components;
    public List<ContractDetail.ContractProduct> products;
}
