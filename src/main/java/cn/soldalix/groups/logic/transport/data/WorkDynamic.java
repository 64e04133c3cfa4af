/*
 * Fluent bean for a work item's category, parent category, area and customer: each with method
 * sets one field and returns this, so the calls chain on one object.
 */
package cn.soldalix.groups.logic.transport.data;

public class WorkDynamic {
    /**
     * There are no getters, so the values leave the object only by reflection, such as
     * serialization.
     */
    private Integer categoryId;

    private Long areaId;

    private String categoryName;

    private Long customerId;

    private String customerName;

    private Integer parentCategoryId;

    private String parentCategoryName;

    /**
     * For example, new WorkDynamic().withCategoryId(3).withCategoryName("A") sets two fields on
     * the same instance; call order does not matter, and a repeated call overwrites the earlier
     * value.
     */
    public WorkDynamic withCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public WorkDynamic withAreaId(Long areaId) {
        this.areaId = areaId;
        return this;
    }

    public WorkDynamic withCategoryName(String categoryName) {
        this.categoryName = categoryName;
        return this;
    }

    public WorkDynamic withParentCategoryId(Integer parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
        return this;
    }

    public WorkDynamic withCustomerId(Long customerId) {
        this.customerId = customerId;
        return this;
    }

    public WorkDynamic withCustomerName(String customerName) {
        this.customerName = customerName;
        return this;
    }

    public WorkDynamic withParentCategoryName(String parentCategoryName) {
        this.parentCategoryName = parentCategoryName;
        return this;
    }


}
