/*
 * Response type that wraps a single application record in AppInfo2, whose type, charge, view,
 * status, dates, logo and categories arrive as fields, with only categories, description and
 * isOpen readable by getter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class AppResp extends BaseResp {
    private AppInfo2 app;

    public AppInfo2 getApp() {
        return app;
    }

    public static class AppInfo2 {
        private String appType;
        private String chargeType;
        private String viewType;
        private String status;
        private String description;
        private String endDate;
        private String logo;
        private String startDate;
        private String jumpType;

        private int id;
        private String name;
        private List<CategoryResp.Category> categories;
        private String remark;
        /**
         * Boxed Integer, so getIsOpen returns null rather than 0 when unset.
         */
        private Integer isOpen;

        public List<CategoryResp.Category> getCategories() {
            return categories;
        }

        public String getDescription() {
            return description;
        }

        public Integer getIsOpen() {
            return isOpen;
        }
    }
}
