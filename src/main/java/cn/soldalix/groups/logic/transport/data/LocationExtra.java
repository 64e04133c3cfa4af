package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class LocationExtra implements Serializable {
    private Position position;

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public static LocationExtra fromJson(String json) {
        return GsonUtil.getGson().fromJson(json, LocationExtra.class);
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
