/*
 * Display settings for a feature, stored as string flags and values plus an anonymity category. It
 * converts to and from JSON through the shared Gson from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ShowSetting {

    /**
     * The flags are Strings, so callers compare their text rather than test booleans.
     */
    private String isDisplay; // 是否开启

    private String maxValue; // 最大值

    private String includeSelf; // 是否包含自己

    /**
     * Has no accessor, so it only travels through JSON.
     */
    private String endTime; // 到期时间

    // 是否匿名
    public CategoryResp.Category isAnonymousObj;

    /**
     * Returns null after printing the stack trace on any parse failure, so callers must
     * null-check.
     */
    public static ShowSetting fromJson(String s) {
        try {
            return GsonUtil.getGson().fromJson(s, ShowSetting.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIsDisplay() {
        return isDisplay;
    }

    public void setIsDisplay(String isDisplay) {
        this.isDisplay = isDisplay;
    }

    public void setIncludeSelf(String includeSelf) {
        this.includeSelf = includeSelf;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    /**
     * Returns null instead of throwing when serialization fails.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
