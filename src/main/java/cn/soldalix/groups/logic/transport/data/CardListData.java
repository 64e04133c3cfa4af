/*
 * Response with a list of user card entries. Each entry is readable through three getters plus a
 * public weight field.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CardListData extends BaseResp {
    private List<CardInfo> cards;

    public List<CardInfo> getCards() {
        return cards;
    }

    public static class CardInfo {
        private String macAddress;
        private String groupName;
        private Integer sex;
        /**
         * Boxed Long. An absent id stays null, so unboxing getUserId directly would throw.
         */
        private Long userId;
        private String userType;
        private String userName;
        private String avatar;

        /**
         * Public with no accessor, unlike the private fields around it.
         */
        public Integer weight;

        public String getMacAddress() {
            return macAddress;
        }

        public Integer getSex() {
            return sex;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
