/*
 * Lists contract summaries, each a ContractSummary with a name, amount, client and products,
 * together with CrmModifyRecord entries that record changes by title, content and time. A
 * ContractSummary can be parsed from and written to JSON on its own, with the Gson from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtil;

public class ContractResponse extends BaseResp {

    private List<ContractSummary> contracts;
    /**
     * A second list of the same type under a different name. getContracts reads only contracts,
     * and datas has no getter.
     */
    private List<ContractSummary> datas;


    public List<ContractSummary> getContracts() {
        return contracts;
    }

    public static class ContractSummary {
        private Double amount;
        private String clientName;
        public String extension;
        public Long id;
        public String name;
        /**
         * Uses ContractDetail.ContractProduct, so a product line has the same shape in a summary
         * as in the full contract.
         */
        private List<ContractDetail.ContractProduct> products;
        private String value;

        /**
         * If Gson throws, the stack trace is printed and null is returned, so a bad string gives
         * null rather than an exception.
         */
        public static ContractSummary parse(String response) {

            ContractSummary resp;
            try {
                Gson gson = GsonUtil.getGson();
                resp = gson.fromJson(response, ContractSummary.class);
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            return resp;
        }

        public Double getAmount() {
            return amount;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public String getClientName() {
            return clientName;
        }

        public String getExtension() {
            return extension;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<ContractDetail.ContractProduct> getProducts() {
            return products;
        }

        public String getValue() {
            return value;
        }

        /**
         * Mirrors parse: a Gson failure is printed, and the method falls through to return null.
         */
        public String toJsonString() {
            try {
                Gson gson = GsonUtil.getGson();
                return gson.toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public List<CrmModifyRecord> crmModifyRecords;

    public static class CrmModifyRecord {
        public String content;
        public String createTime;
        public String title;
    }
}
