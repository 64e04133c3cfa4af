/*
 * Carries an interest setting and a list of interest entries, all in public fields. An
 * InterestItem can also be parsed from or written to JSON on its own.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

public class InterestInfo extends BaseResp {

    public InterestSetting setting;
    public List<InterestItem> datas;

    public static final class InterestItem {

        public String id;
        public String title;
        public String avatar;
        public String userId;
        public String name;
        public String value;
        public String amount;

        /**
         * Returns null for a string that StringUtils.isEmpty reports as empty. Otherwise it parses
         * with no catch, so malformed JSON throws to the caller.
         */
        public static InterestItem parse(String response) {

            if (StringUtils.isEmpty(response)) {
                return null;
            }

            Gson gson = GsonUtil.getGson();
            return gson.fromJson(response, InterestItem.class);
        }
        /**
         * Also has no catch, so a Gson failure propagates.
         */
        public String toJsonString() {

            Gson gson = GsonUtil.getGson();
            return gson.toJson(this);
        }

    }

    public static final class InterestSetting {
        public Integer maximumDeposit;
        public String interestRate;
        public String id;
        public String allowDecimal;       //是否允许取小数位数
    }
}
