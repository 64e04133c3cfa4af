/*
 * Class-assessment detail response: details is a list of DetailGroup entries, each with an id, a
 * name and a list of DetailItem children. DetailItem is the one type that also round-trips through
 * JSON on its own, via parse and toJson on the shared Gson instance, and it carries a default
 * result and a nullable item id that its getter maps to 0.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 * 班级评估明细获取评估类别返回参数实体类<br>
 * <p>
 */
@SuppressWarnings("all")
public class DetailListResp extends BaseResp{

    private List<DetailGroup> details;

    public List<DetailGroup> getDetails() {
        return details;
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing DetailListResp instance.
     */
    public class DetailGroup {
        private int itemId;
        private String itemName;
        private List<DetailItem> childs;

        public int getItemId() {
            return itemId;
        }

        public String getItemName() {
            return itemName;
        }

        public List<DetailItem> getChilds() {
            return childs;
        }
    }

    public static class DetailItem {
        private int id;
        private String itemName;
        private Integer itemId;
        private boolean isParent;
        /**
         * Starts as "1"; Gson keeps this default when the JSON omits result, because the class has
         * a no-argument constructor that runs the initializer.
         */
        private String result = "1";
        Message remark;

        public static DetailItem parse(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, DetailItem.class);
            } catch (Exception e) {
                // Logs the failure through FileLogger and returns null instead of throwing, so
                // callers must null-check.
                FileLogger.errorWithThrowable("", "fromJson error", e);
                return null;
            }
        }

        public int getId() {
            return id;
        }

        /**
         * Same field as getRemark; both names return remark.
         */
        public Message getRemarkMessage() {
            return remark;
        }

        public boolean isParent() {
            return isParent;
        }

        public String getItemName() {
            return itemName;
        }

        public int getItemId() {
            return itemId == null ? 0 : itemId;
        }

        public String getResult() {
            return result;
        }

        public Message getRemark() {
            return remark;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public void setItemId(int itemId) {
            this.itemId = itemId;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setParent(boolean parent) {
            isParent = parent;
        }

        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    public static class DetailResult {
        public int id;
        public String placeId;
        public String result;
        public Integer itemId;
    }
}
