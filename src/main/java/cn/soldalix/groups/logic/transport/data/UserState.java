package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class UserState implements Serializable {
    private String beginTime;
    private Integer duration;
    private String endTime;
    private String state;

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getState() {
        return state;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setState(String state) {
        this.state = state;
    }

}
