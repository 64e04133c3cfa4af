/*
 * Describes one duty period with a title, an int type, start and end dates, a day and an interval
 * text. Values are set one at a time, and each Date is stored and returned as the same object it
 * was given.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.Date;

public class DutyTime {
    private String title;

    private int type;

    // 开始时间
    private Date startDate;

    // 结束时间
    private Date endDate;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    // Values the callers read and write by these names; a period's date is its start.
    private Date day;
    private String intervalText;

    /**
     * Has no field of its own: it returns startDate, so it follows every call to setStartDate.
     */
    public Date getDate() {
        return startDate;
    }

    /**
     * day has no setter in this class, and intervalText has no getter.
     */
    public Date getDay() {
        return day;
    }

    public void setIntervalText(String intervalText) {
        this.intervalText = intervalText;
    }
}
