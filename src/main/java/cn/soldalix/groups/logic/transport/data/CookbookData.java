/*
 * A cookbook response carries a cookbook list, ordering limits and an info message, plus nested
 * holders for a table, a food detail and per-table counts. Only FoodDetail has its own JSON
 * parser, which uses the shared Gson instance. The cookbooks, isAllowOrder and orderLimit values
 * are readable through getters, and infoMessage is public.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class CookbookData extends BaseResp {
    private TableInfo table;
    private List<CookbookItem> cookbooks;
    /**
     * Package-private with no modifier, so these three are reachable directly from this package.
     * isAllowPay has no getter.
     */
    Integer isAllowOrder;
    Integer isAllowPay;
    Integer orderLimit;
    public String infoMessage;

    public List<CookbookItem> getCookbooks() {
        return cookbooks;
    }
    public Integer getIsAllowOrder() {
        return isAllowOrder;
    }
    public Integer getOrderLimit() {
        return orderLimit;
    }

    /**
     * All fields are private with no accessors.
     */
    public static class TableInfo {
        /**
         * Untyped lists. Gson fills them with generic maps.
         */
        private List<Object> cookbooks;
        private List<Object> foods;
        private List<String> tableTitle;
        private Integer isAllowOrder;
        private Integer isManager;
    }

    public static class FoodDetail {
        private Long id;
        private String name;
        private Float totalPrice;
        private List<Object> foods;
        private String parentName;

        /**
         * Any parse exception is printed and null is returned.
         */
        public static FoodDetail parseJson(String jsonString) {
            try {
                return GsonUtil.getGson().fromJson(jsonString, FoodDetail.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public Long getId() {
            return id;
        }

    }
    public static class CookbookItem {
        public long id;
        public String name;
        public String weekDate;
        public long mealTimeld;
        public float totalPrice;
        public int count;
        /**
         * A separate counter next to count. Both are primitive ints and start at 0.
         */
        public int localCount;
    }
    /**
     * Four public int counters that default to 0 when absent.
     */
    public static class TableLimit {
        public int limitPerPerson;
        public int totalCount;
        public int restCount;
        public int payCount;
    }
}
