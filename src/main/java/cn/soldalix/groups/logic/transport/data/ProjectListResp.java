/*
 * Lists projects from a server reply. Each Project has private fields such as name, amount,
 * products, payments and client, reached through accessors. It also has public fields such as
 * project, agent, user and progress details, read directly. Project converts itself to and from
 * JSON with GsonUtil's Gson, printing any error and returning null.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 *
 * 项目列表返回
 */

public class ProjectListResp extends BaseResp {

    public static class Project {
        private Long id;
        private String name;
        private String remark;
        /**
         * Boxed, so a missing amount stays null; the two amount getters turn that null into "" and
         * 0.
         */
        private Double expectTotalAmount;
        private String expectSignDate;
        /**
         * A primitive int, so an absent contract count parses as 0.
         */
        private int contractNum;
        private String power;
        private String latestAppName;
        private List<ContractDetail.ContractProduct> products;
        private Long clientId;
        private String clientName;
        private String modifyTime;
        private String createTime;
        private List<ContractDetail.Payment> moneyList;

        public Long projectId;
        public String projectName;
        public String description;
        public String deliveryDate;
        public Long agentId;
        public String agentName;
        public Long msgId;
        public String userId;
        public String userName;
        /**
         * isNeedBid, modifyCount and visitNum are primitive ints and read as 0 when the reply
         * omits them.
         */
        public int isNeedBid;
        public int modifyCount;
        public int visitNum;
        public String progress;
        public String powerDesc;
        public String progressDesc;

        public Long getClientId() {
            return clientId;
        }

        public void setClientId(Long clientId) {
            this.clientId = clientId;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public void setProducts(List<ContractDetail.ContractProduct> products) {
            this.products = products;
        }

        public String getClientName() {
            return clientName;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int getContractNum() {
            return contractNum;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExpectSignDate() {
            return expectSignDate;
        }

        public void setExpectSignDate(String expectSignDate) {
            this.expectSignDate = expectSignDate;
        }

        public void setPower(String power) {
            this.power = power;
        }

        public String getExpectTotalAmountText() {
            // An amount of 1500 gives "1500.0". An amount of 12000000 gives "1.2E7", because
            // Double.toString switches to exponent form at ten million. A null amount gives "".
            return expectTotalAmount == null ? "" : String.valueOf(expectTotalAmount);
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setMoneyList(List<ContractDetail.Payment> moneyList) {
            this.moneyList = moneyList;
        }

        public double getExpectTotalAmount() {
            // Unboxes behind a null check, so a missing amount reads as 0.0 instead of throwing.
            return expectTotalAmount == null ? 0 : expectTotalAmount;
        }

        /**
         * Malformed JSON is printed and mapped to null.
         */
        public static Project parseJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, Project.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getName() {
            return name;
        }

        public String getLatestAppName() {
            return latestAppName;
        }

        public String getPower() {
            return power;
        }

        public List<ContractDetail.ContractProduct> getProducts() {
            return products;
        }

        public String getRemark() {
            return remark;
        }

        /**
         * Serializes both the private and the public fields of this project.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Null when the reply carries no projects key.
     */
    private List<Project> projects;

    public List<Project> getProjects() {
        return projects;
    }
}
