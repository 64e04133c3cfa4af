/*
 * Response for practice scores and for overall further-study results: rows of PraxisItem appear
 * both directly in datas and inside PraxisInfo, which adds its own title and remark. Each
 * PraxisItem carries a student's id, avatar, name, value, status, content, extension, remark,
 * audit flag and result flag, all exposed through getters only.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 *  实践成绩实体类<br>
 *  & 升学辅导 总成绩信息对象实体类<br>
 * <p>
 */

public class PraxisResp2 extends BaseResp {

    private List<PraxisItem> datas;
    private PraxisInfo praxis;
    private String title;

    public List<PraxisItem> getDatas() {
        return datas;
    }

    public PraxisInfo getPraxis() {
        return praxis;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Non-static inner class like PraxisItem, so each needs an enclosing PraxisResp2 instance when
     * created in code.
     */
    public class PraxisInfo {
        private String remark;
        private String title;

        private List<PraxisItem> datas;

        public List<PraxisItem> getDatas() {
            return datas;
        }

        public String getRemark() {
            return remark;
        }

        public String getTitle() {
            return title;
        }
    }

    public class PraxisItem {
        private String userId;
        private String avatar;
        private String name;
        private String value;
        private String status;   // 已公示
        private String content;
        private String extension;
        private String remark;
        /**
         * Boxed, so getIsAudit can return null as well as 0 or 1; compare with equals or guard
         * before unboxing.
         */
        private Integer isAudit;  // 只有 isAudit == 1 时：内容显示为 “查看”  时，可点击， ==0  显示：“”空
        private String resultFlag;

        public String getResultFlag() {
            return resultFlag;
        }

        public String getContent() {
            return content;
        }

        public String getExtension() {
            return extension;
        }

        public String getUserId() {
            return userId;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        public String getRemark() {
            return remark;
        }

        public String getStatus() {
            return status;
        }

        public String getValue() {
            return value;
        }

        public Integer getIsAudit() {
            return isAudit;
        }
    }
}
