/*
 * A small reward record of name, money and two time strings, converted to and from JSON through
 * GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class RewardInfo {

    private String endTime;
    /**
     * Boxed Integer, so an absent amount reads null and must be checked before doing arithmetic on
     * it.
     */
    private Integer money;
    private String name;
    private String time;

    /**
     * Prints the stack trace and returns null on any Gson failure, so a null result covers bad
     * input as well as a null input.
     */
    public static RewardInfo parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, RewardInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setMoney(Integer money) {
        this.money = money;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Integer getMoney() {
        return money;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    /**
     * Passes RewardInfo.class explicitly, so the output follows this type's fields; on failure it
     * logs and returns null.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this, RewardInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
