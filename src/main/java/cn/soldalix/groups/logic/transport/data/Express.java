package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class Express implements Serializable {
    public static class DeliveryAddress implements Serializable {
        private String address;
        private String area;
        private String mobile;
        private String name;

        public String getAddress() {
            return address;
        }

        public String getArea() {
            return area;
        }

        public String getMobile() {
            return mobile;
        }

        public String getName() {
            return name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setName(String name) {
            this.name = name;
        }

        public static DeliveryAddress fromString(String json) {
            return GsonUtil.getGson().fromJson(json, DeliveryAddress.class);
        }

        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }
    }
}
