package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 审批首页响应
 */
public class ApprovalResp extends BaseResp {
    /**
     * Null when absent from the response.
     */
    private List<ApprovalSummary> datas;
    private List<ApprovalMetaData> metaDatas;
    /**
     * Protected so subclasses can read or fill the defaults.
     */
    protected List<ApprovalPerson> treatDefaults;

    public List<ApprovalSummary> getDatas() {
        return datas;
    }


    public void setMetaDatas(List<ApprovalMetaData> metaDatas) {
        this.metaDatas = metaDatas;
    }

    public List<ApprovalMetaData> getMetaDatas() {
        return metaDatas;
    }

    public List<ApprovalPerson> getTreatDefaults() {
        return treatDefaults;
    }

    /**
     * Non-static inner class, so creating one in code needs an ApprovalResp instance.
     */
    public class ApprovalItem {
        private Long    categoryId;
        private String title;
        private String value;

        public Long getCategoryId() {
            return categoryId;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A category plus its executor users and recipient users. Only toUsers has a setter.
     */
    public static class ApprovalPerson extends CategoryResp.Category {
        private List<ApprovalMetaData> executorUsers;
        public List<ApprovalMetaData> toUsers;

        public List<ApprovalMetaData> getExecutorUsers() {
            return executorUsers;
        }

        public List<ApprovalMetaData> getToUsers() {
            return toUsers;
        }

        public void setToUsers(List<ApprovalMetaData> toUsers) {
            this.toUsers = toUsers;
        }
    }

    public static class ApprovalSummary {

        // 标题
        private String title;

        // 数目
        private Integer count;

        // 开始时间
        private String startTime;

        // 结束时间
        private String endTime;

        // 状态
        private String status;

        // 类型
        private String type;

        // 数据
        private List<ApprovalItem> datas;

        /**
         * Returns null instead of throwing when parsing fails.
         */
        public static ApprovalSummary fromJson2(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, ApprovalSummary.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns null instead of throwing when serialization fails.
         */
        public String toJson3() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public Integer getCount() {
            return count;
        }

        public List<ApprovalItem> getDatas() {
            return datas;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }
    }


}
