/*
 * Request body for an order: a school ID, a user ID and a list of food items with counts, built
 * through setters only.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class OrderReq {
    private String schoolId;
    private List<OrderItem> orders;
    private String userId;

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    /**
     * Stores the given list reference, not a copy.
     */
    public void setOrders(List<OrderItem> orders) {
        this.orders = orders;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public static class OrderItem {
        private Long foodId;
        /**
         * count is a String, so it is written as JSON text rather than as a number.
         */
        private String count;

        public void setFoodId(Long foodId) {
            this.foodId = foodId;
        }

        public void setCount(String count) {
            this.count = count;
        }
    }
}
