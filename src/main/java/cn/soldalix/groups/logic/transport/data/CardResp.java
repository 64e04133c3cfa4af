/*
 * Carries two card records, card and vcard, each a CardInfo filled through setters; the outer
 * class has no getters, so its contents leave only by reflection, such as JSON serialization.
 */
package cn.soldalix.groups.logic.transport.data;

public class CardResp {
    /**
     * Both fields stay null until their setters run, and a null field is simply absent or null in
     * any serialized form.
     */
    private CardInfo card;
    private CardInfo vcard;

    public void setCard(CardInfo card) {
        this.card = card;
    }

    public void setVcard(CardInfo vcard) {
        this.vcard = vcard;
    }

    /**
     * Holds one card's identifiers, owner, school, group, amount and status; status is the only
     * value with a getter, so the rest are written by setters and read only by reflection.
     */
    public static class CardInfo {
        /**
         * amount is kept as text, while balance below is a Float, so the two are never converted
         * into each other here.
         */
        private String amount;
        private String cardId;
        private String oldCardId;
        private String operationType;
        private String status;
        private String userName;
        private String groupId;
        private Long schoolId;
        private Long userId;
        private Long id;
        /**
         * balance has neither setter nor getter, so only reflection, such as JSON deserialization,
         * can give it a value; it stays null otherwise.
         */
        private Float balance;

        public String getStatus() {
            return status;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setOldCardId(String oldCardId) {
            this.oldCardId = oldCardId;
        }

        public void setOperationType(String operationType) {
            this.operationType = operationType;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
