package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VCardsResp extends BaseResp {
    private List<Card> cards;

    public List<Card> getCards() {
        return cards;
    }

    public static class Card implements Serializable {
        private Float balance;
        private String cardId;
        private List<VCardsResp.Card> cards;
        public String decimalCardId;
        private Long id;
        private Long schoolId;
        private String status;
        private Long userId;
        private String userName;

        public Float getBalance() {
            return balance;
        }

        public String getCardId() {
            return cardId;
        }

        public List<VCardsResp.Card> getCards() {
            return cards;
        }

        public Long getId() {
            return id;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public String getStatus() {
            return status;
        }

        public Long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setBalance(Float balance) {
            this.balance = balance;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

    }
}
