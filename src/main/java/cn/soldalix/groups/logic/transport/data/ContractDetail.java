/*
 * Describes one contract: its client, agent and referral, its dates and amounts, a project, and
 * several lists of ContractProduct lines, such as products, components, children, records,
 * productManages and inborrowList, plus Payment entries. ContractProduct extends KeyValueItem, so
 * a product line can go wherever key-value items are used, with its name as the key and a null
 * value. parse builds an instance from JSON and toJsonString writes one back. Both go through the
 * Gson from GsonUtil, and both print the stack trace and return null when Gson throws.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import com.google.gson.Gson;

import cn.soldalix.groups.ui.base.KeyValueItem;
import cn.soldalix.groups.utils.GsonUtil;

public class ContractDetail extends BaseResp {

    private String activeRate;

    private Long agentId;

    private String agentName;

    /**
     * Boxed, so getAnnualServiceFee returns null when no fee was set, rather than 0.
     */
    private Double annualServiceFee;

    /**
     * Public and boxed, so it is read directly and may be null; no accessor wraps it.
     */
    public Double amount;

    private Long clientId;

    private String clientName;

    private String dueDate;

    private Long id;

    /**
     * A string flag reachable only through getInBorrow; this class does not interpret its values.
     */
    private String inBorrow;

    private Long msgId;

    private String name;

    private String startDate;

    /**
     * Public, yet also reached through setTotalAmount and getTotalAmount; both routes touch the
     * same field.
     */
    public Double totalAmount;

    private String type;

    private String typeName;

    /**
     * components and children reuse ContractProduct, so a sub-item carries the same field set as a
     * product line, including componentId, componentName and classNum.
     */
    public List<ContractProduct> components;

    public List<ContractProduct> children;

    /**
     * Kept as a string here, while ContractProduct.requestPrice is a Double, so a value moving
     * between them must be converted.
     */
    public String requestPrice;

    private List<ContractProduct> products;

    private List<GroupRelationInfo> relations;
    private List<ContractProduct> productManages;

    private Long projectId;

    private String projectName;

    private Long referralId;

    private String referralName;

    public String messageGroupNumber;   // 消息群号码

    private List<ContractProduct> records;

    /**
     * One line of a contract, whether a product, a component or a borrowed item, all sharing one
     * field set. Several fields, such as name, status and unit, are public as well as having
     * accessors.
     */
    public static class ContractProduct extends KeyValueItem {
        public String status;
        public String name;
        public String ageName;
        public String unit;
        public String description;
        public Integer productCount;
        /**
         * Private and boxed, reached only through getAmount and setAmount; it can be null, so
         * unbox with care.
         */
        private Double amount;
        private Long id;
        private Integer num;
        private Double price;
        private Long productId;
        public String productName;
        private Integer useNum;

        private Long contractId;
        public Long componentId;
        public String componentName;
        public Long projectId;
        public String projectName;
        public String classNum;
        public String age;
        public String groupId;


        public String type;
        //归还时间
        public String returnDate;
        //折扣
        public String discount;
        //要求价格
        public Double requestPrice;
        //原始价格
        public Double productPrice;
        /**
         * The category a product entry was listed under; AddCrmProductFragment moves it into
         * productId.
         */
        private Long categoryId;
        /**
         * Has a setter but no getter, unlike categoryId.
         */
        private String categoryName;

        public Long getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public void setNum(Integer num) {
            this.num = num;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPrice(Double price) {
            this.price = price;
        }

        public void setUseNum(Integer useNum) {
            this.useNum = useNum;
        }

        public void setProductId(Long productId) {
            this.productId = productId;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public Double getAmount() {
            return amount;
        }

        public Long getId() {
            return id;
        }

        public Integer getNum() {
            return num;
        }

        public Double getPrice() {
            return price;
        }

        /**
         * Returns name, the same field getName returns, so changing a product's name changes its
         * key.
         */
        @Override
        public String getKey() {
            return name;
        }

        public String getName() {
            return name;
        }

        /**
         * Always null, so any KeyValueItem consumer reads a null value for a product line.
         */
        @Override
        public String getValue() {
            return null;
        }

        public Long getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        public String getUnit() {
            return unit;
        }

        public Integer getUseNum() {
            return useNum;
        }
    }

    public static class Payment {
        public Long id;
        public String money;
        public String payDate;
        public String payTime;
    }

    /**
     * A contract-level discount string; each ContractProduct also carries its own discount string.
     */
    public String discount;
    public String waitApprove;
    public String status;
    public Long renewContractId;
    public String renewContractName;

    /**
     * Public, yet also returned by getPayments; both give the same list.
     */
    public List<Payment> payments;
    public String modifyCount;
    // 发货时间
    public String deliveryDate;
    public String serviceStartDate;
    public String remark;

    /**
     * If Gson throws, for example on malformed JSON, the stack trace is printed and null is
     * returned, so callers must check the result before use.
     */
    public static ContractDetail parse(String response) {

        ContractDetail resp;
        try {
            Gson gson = GsonUtil.getGson();
            resp = gson.fromJson(response, ContractDetail.class);
        } catch (Exception e) {
            e.printStackTrace();
            resp = null;
        }
        return resp;
    }

    public String getActiveRate() {
        return activeRate;
    }

    public void setAnnualServiceFee(Double annualServiceFee) {
        this.annualServiceFee = annualServiceFee;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setProducts(List<ContractProduct> products) {
        this.products = products;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setRelations(List<GroupRelationInfo> relations) {
        this.relations = relations;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public Double getAnnualServiceFee() {
        return annualServiceFee;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setReferralId(Long referralId) {
        this.referralId = referralId;
    }

    public void setReferralName(String referralName) {
        this.referralName = referralName;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public Long getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInBorrow() {
        return inBorrow;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getName() {
        return name;
    }

    public List<ContractProduct> getProductManages() {
        return productManages;
    }

    public List<ContractProduct> getProducts() {
        return products;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public List<ContractProduct> getRecords() {
        return records;
    }

    public Long getReferralId() {
        return referralId;
    }

    public String getReferralName() {
        return referralName;
    }

    public List<GroupRelationInfo> getRelations() {
        return relations;
    }

    public String getStartDate() {
        return startDate;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Same failure rule as parse: a Gson exception is printed and the method falls through to
     * return null.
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

    // Values the callers read and write by these names.
    private List<ContractProduct> inborrowList;
    private String summary;

    /**
     * Returns the stored list object itself, not a copy, so changes a caller makes to it show in
     * this ContractDetail.
     */
    public List<ContractProduct> getInborrowList() {
        return inborrowList;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    public String getSummary() {
        return summary;
    }
}
