/*
 * Request body for an invoice: a caller fills an Invoice through its setters, wraps it with
 * setInvoice, and takes the JSON from toJsonString. The Invoice holds the amount, category,
 * client, contract, title and a delivery address.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtil;

public class InvoiceRequest {

    private Invoice invoice;


    /**
     * Returns null, with nothing logged, when Gson throws. Until setInvoice is called, the invoice
     * field is null.
     */
    public String toJsonString() {
        try {
            Gson gson = GsonUtil.getGson();
            return gson.toJson(this);
        } catch (Exception e) {
            return null;
        }
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Setters only, no getters; every field is boxed or an object, so anything left unset stays
     * null.
     */
    public static class Invoice {

        private Double amount;
        private Long categoryId;
        private Long clientId;
        private Long contractId;
        private Long openInvoiceId;
        private String title;
        /**
         * The delivery address reuses DeliveryOrder.DeliveryAddress instead of having separate
         * address fields.
         */
        private DeliveryOrder.DeliveryAddress express;

        public void setExpress(DeliveryOrder.DeliveryAddress express) {
            this.express = express;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setClientId(Long clientId) {
            this.clientId = clientId;
        }

        public void setContractId(Long contractId) {
            this.contractId = contractId;
        }

        public void setOpenInvoiceId(Long openInvoiceId) {
            this.openInvoiceId = openInvoiceId;
        }
    }
}
