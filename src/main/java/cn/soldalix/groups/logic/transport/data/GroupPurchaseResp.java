/*
 * Models a group-purchase push: its status, content, counts and timestamps, plus the goods
 * offered. Each goods entry has a price, threshold, participant number, category and expiry. Goods
 * serialize themselves through GsonUtil's Gson and return null on failure.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class GroupPurchaseResp extends BaseResp {
    public static class GroupPurchasePush {
        /**
         * Counts are primitive ints, so keys missing from the reply read as 0 rather than null.
         */
        private int id;
        private String status;
        private String content;
        private int schoolCount;
        private String createTime;
        private String modifyTime;
        private int goodsCount;
        private int cartRecordCount;
        /**
         * Null when the push carries no goods key; callers iterating it must check first.
         */
        private List<GroupPurchaseGoods> goods;

        public List<GroupPurchaseGoods> getGoods() {
            return goods;
        }

        public static class GroupPurchaseGoods {
            private int id;
            private String name;
            /**
             * A primitive double, so an absent price reads as 0.0.
             */
            private double price;
            private String logo;
            private String type;
            /**
             * Stays 0 when the reply omits it, which cannot be told apart from a real zero
             * threshold.
             */
            private int threshold;
            private String status;
            private int participantNumber;
            private int categoryId;
            private String categoryName;
            private String createTime;
            private String description;
            private String modifyTime;
            private String expireTime;

            public int getId() {
                return id;
            }

            public String getLogo() {
                return logo;
            }

            public String getName() {
                return name;
            }

            public double getPrice() {
                return price;
            }

            public int getThreshold() {
                return threshold;
            }

            public String getType() {
                return type;
            }

            /**
             * Serializes this goods entry's non-transient fields; errors are printed and become
             * null.
             */
            public String toJsonString() {
                try {
                    return GsonUtil.getGson().toJson(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }

    private GroupPurchasePush groupPurchasePush;

    public GroupPurchasePush getGroupPurchasePush() {
        return groupPurchasePush;
    }
}
