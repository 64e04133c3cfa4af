package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * Request with public fields. oldAddress and newAddress share the DeliveryOrder.DeliveryAddress type, and products
 * reuses ContractDetail.ContractProduct.
 */
public class ClientChangeRequest {

    public Long clientId;

    public String clientName;

    public DeliveryOrder.DeliveryAddress oldAddress;

    public DeliveryOrder.DeliveryAddress newAddress;

    public List<ContractDetail.ContractProduct> products;

    public List<ReasonItem> reasons;

    public static class ReasonItem {
        public Long id;
        public String name;
    }
}
