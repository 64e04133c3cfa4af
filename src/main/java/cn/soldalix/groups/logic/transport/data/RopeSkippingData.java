/*
 * Response holding a list of rope skipping history records, each with a device mac, calorie, jump
 * count, speed, creation date, and user and school ids.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class RopeSkippingData extends BaseResp {


    public List<RopeSkippingRecord> ropeSkippingHistories;


    public static class RopeSkippingRecord {
        public Long id;
        public String macAddress;//设备mac地址
        public int calorie;//卡路里
        public int jumpCount;//跳绳次数
        public int speed;//速度
        public String createDate;//创建时间
        public int userId;
        public int schoolId;
    }
}
