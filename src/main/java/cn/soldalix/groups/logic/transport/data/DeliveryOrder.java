/*
 * Wraps one DeliveryDetail so a delivery can travel as JSON: fromString and toJson go through the
 * shared Gson from GsonUtil and return null, after printing the stack trace, when it throws.
 * DeliveryDetail gathers agent, client, contract, products, amounts, remark, date, logistics code
 * and a DeliveryAddress, and seven of its thirteen fields have setters but no getters.
 * DeliveryAddress holds recipient name, phone, area and address, and it can be parsed and
 * serialized on its own.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

public class DeliveryOrder {
    private DeliveryDetail delivery;

    /**
     * Yields null for JSON that Gson cannot map onto this shape; the caught exception is printed,
     * not rethrown.
     */
    public static DeliveryOrder fromString(String jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, DeliveryOrder.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public DeliveryDetail getDelivery() {
        return delivery;
    }

    public void setDelivery(DeliveryDetail delivery) {
        this.delivery = delivery;
    }

    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Body of a delivery order; products uses the product type nested in ContractDetail rather
     * than a type of its own.
     */
    public static class DeliveryDetail {
        private String agentId;

        public void setExpress(DeliveryAddress express) {
            this.express = express;
        }

        /**
         * backAmount and totalAmount are boxed Double, so an unset amount stays null rather than
         * 0.0, and code that unboxes them must check for null first.
         */
        public void setBackAmount(Double backAmount) {
            this.backAmount = backAmount;
        }

        /**
         * clientId and contractId are boxed Long as well, so a missing id is null, not 0.
         */
        public void setClientId(Long clientId) {
            this.clientId = clientId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public void setProducts(List<ContractDetail.ContractProduct> products) {
            this.products = products;
        }

        private List<ContractDetail.ContractProduct> products;

        public String getAgentName() {
            return agentName;
        }

        public void setTotalAmount(Double totalAmount) {
            this.totalAmount = totalAmount;
        }

        public void setContractId(Long contractId) {
            this.contractId = contractId;
        }

        public void setAgentName(String agentName) {
            this.agentName = agentName;
        }

        private String agentName;
        private Double backAmount;
        private Long clientId;
        private String remark;
        private String deliveryDate;
        private DeliveryAddress express;
        private Long contractId;
        private Double totalAmount;
        private String clientName;

        public String getContractName() {
            return contractName;
        }

        public void setContractName(String contractName) {
            this.contractName = contractName;
        }

        private String contractName;

        public void setLogisticsCode(String logisticsCode) {
            this.logisticsCode = logisticsCode;
        }

        public String getAgentId() {
            return agentId;
        }

        private String logisticsCode;


        public Long getClientId() {
            return clientId;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public String getClientName() {
            return clientName;
        }

        public Long getContractId() {
            return contractId;
        }

        public void setDeliveryDate(String deliveryDate) {
            this.deliveryDate = deliveryDate;
        }

    }

    /**
     * Recipient details for a delivery; userInfo is a public field with no accessor and is set and
     * read directly.
     */
    public static class DeliveryAddress {
        public GroupRelationInfo userInfo;

        /**
         * Parses an address on its own; malformed JSON prints the trace and gives null.
         */
        public static DeliveryAddress fromString(String jsonString) {
            try {
                return GsonUtil.getGson().fromJson(jsonString, DeliveryAddress.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getAddress() {
            return address;
        }

        public String getArea() {
            return area;
        }

        /**
         * Concatenates area and then address, each passed through StringUtils.toSafeString, with
         * no separator between them, so any space between the two must already be part of one of
         * the parts.
         */
        public String getFullAddress() {
            return StringUtils.toSafeString(area) + StringUtils.toSafeString(address);
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setAddress(String address) {
            this.address = address;

        }

        private String address;
        private String name;
        private String area;
        private String phone;

        /**
         * Serializes the address alone; returns null after printing the trace if Gson throws.
         */
        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
