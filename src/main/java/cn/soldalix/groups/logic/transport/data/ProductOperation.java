/*
 * Collects the details of four product operations into one object and serializes them to JSON.
 * Each operation slot holds an OperationDetail, filled field by field through setters before
 * toJson is called.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 * 产品入库，借出，归还，报废，邮寄地址信息汇总封装类
 */
public class ProductOperation {

    /**
     * Each slot is an independent OperationDetail and any of them may be left null.
     */
    private OperationDetail productEnter; // 入库

    private OperationDetail borrow; // 借出

    private OperationDetail restitution; // 归还

    private OperationDetail productScrap; // 报废

    /**
     * On any serialization failure the stack trace is printed and null is returned, so callers
     * must handle a null string.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setBorrow(OperationDetail borrow) {
        this.borrow = borrow;
    }


    public void setProductEnter(OperationDetail productEnter) {
        this.productEnter = productEnter;
    }

    public void setProductScrap(OperationDetail productScrap) {
        this.productScrap = productScrap;
    }

    public void setRestitution(OperationDetail restitution) {
        this.restitution = restitution;
    }

    /**
     * One detail type is shared by all four operations; fields that an operation does not set stay
     * null. All members are setters, so the values are read only when the enclosing object is
     * serialized.
     */
    public static class OperationDetail {

        private String scrapDate; //报废日期

        private Long contractId; //合同ID

        private String returnDate; //归还日期

        private String enterDate; //入库日期

        /**
         * Product entries reuse the contract product type, so the same objects can be passed from
         * contract data without conversion.
         */
        private List<ContractDetail.ContractProduct> products; //入库产品

        private DeliveryOrder.DeliveryAddress express; //邮寄地址

        /**
         * username and userId are both strings and are set separately; nothing here keeps them
         * consistent.
         */
        private String username;

        private String userId;

        public void setEnterDate(String enterDate) {
            this.enterDate = enterDate;
        }

        public void setProducts(List<ContractDetail.ContractProduct> products) {
            this.products = products;
        }

        public void setExpress(DeliveryOrder.DeliveryAddress express) {
            this.express = express;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }


        public void setContractId(Long contractId) {
            this.contractId = contractId;
        }

        public void setReturnDate(String returnDate) {
            this.returnDate = returnDate;
        }

        public void setScrapDate(String scrapDate) {
            this.scrapDate = scrapDate;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
