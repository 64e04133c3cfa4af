package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class DeliveryInfo implements Serializable {
    private Item item;

    public void setItem(Item item) {
        this.item = item;
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    public static class Item implements Serializable {
        private String deliveryDate;
        private String logisticsNumber;
        private String content;

        public void setDeliveryDate(String deliveryDate) {
            this.deliveryDate = deliveryDate;
        }

        public void setLogisticsNumber(String logisticsNumber) {
            this.logisticsNumber = logisticsNumber;
        }

        public void setContent(String content) {
            this.content = content;
        }

    }
}
