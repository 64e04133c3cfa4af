package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class DeliveryInfo {
    private Item item;

    public void setItem(Item item) {
        this.item = item;
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    public static class Item {
        private String deliveryDate;
        private String logisticsNumber;

        public void setDeliveryDate(String deliveryDate) {
            this.deliveryDate = deliveryDate;
        }

        public void setLogisticsNumber(String logisticsNumber) {
            this.logisticsNumber = logisticsNumber;
        }

    }
}
