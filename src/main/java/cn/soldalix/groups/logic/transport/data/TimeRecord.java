/*
 * Records a current time string, a check flag and three int counters for auto, total and user
 * time, and converts them to and from JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class TimeRecord {

    private String currentTime;
    /**
     * Readable through both isCheck and getCheck, which return the same field.
     */
    private boolean check;

    public int getAutoTime() {
        return autoTime;
    }

    public void setAutoTime(int autoTime) {
        this.autoTime = autoTime;
    }

    /**
     * All three counters are primitive ints, so values missing from the JSON read as 0.
     */
    private int autoTime;
    private int totalTime;
    private int userTime;



    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getUserTime() {
        return userTime;
    }

    public void setUserTime(int userTime) {
        this.userTime = userTime;
    }

    public boolean isCheck() {
        return check;
    }






    /**
     * Returns null after printing the stack trace if serialization throws.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for malformed or null src; only the malformed case prints a stack trace.
     */
    public static TimeRecord parse(String src) {
        try {
            return GsonUtil.getGson().fromJson(src, TimeRecord.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public boolean getCheck() {
        return check;
    }
}
