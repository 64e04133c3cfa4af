package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * Wraps one BackpayDetail as its only field and turns it into JSON through the Gson from
 * GsonUtil.getGson(). Callers fill the detail through its setters, attach it with setBackpay, then
 * call toJson.
 */
public class BackpayRequest {
    private BackpayDetail backpay;

    public String toJson() {
        try {
            // Any exception during serialization is printed and swallowed, so the caller gets null
            // instead of a throw and must check for it.
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public void setBackpay(BackpayDetail backpay) {
        this.backpay = backpay;
    }

    /**
     * Amounts are boxed Double and ids boxed Long, so unset values stay null. deliveryDate is
     * public and has no setter, unlike the other fields.
     */
    public static class BackpayDetail {
        private Double backAmount;
        public String deliveryDate;
        private Long contractId;
        private Long clientId;
        private Double receivableAmount;
        private String backDate;
        private Double totalAmount;

        public void setBackAmount(Double backAmount) {
            this.backAmount = backAmount;
        }

        public void setClientId(Long clientId) {
            this.clientId = clientId;
        }

        public void setBackDate(String backDate) {
            this.backDate = backDate;
        }
        public void setReceivableAmount(Double receivableAmount) {
            this.receivableAmount = receivableAmount;
        }

        public void setContractId(Long contractId) {
            this.contractId = contractId;
        }
        public void setTotalAmount(Double totalAmount) {
            this.totalAmount = totalAmount;
        }

    }
}
