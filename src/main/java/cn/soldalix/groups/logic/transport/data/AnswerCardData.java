package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class AnswerCardData implements Serializable {
    private AnswerCardItem cardItem;
    private List<AnswerCardItem> cardItems;

    public void setCardItem(AnswerCardItem cardItem) {
        this.cardItem = cardItem;
    }

    public void setCardItems(List<AnswerCardItem> cardItems) {
        this.cardItems = cardItems;
    }

    public static class AnswerCardItem implements Serializable {
        private Long id;
        private String operationType;
        private Long schoolId;
        private String serialNum;
        private String userId;

        public void setId(Long id) {
            this.id = id;
        }

        public void setOperationType(String operationType) {
            this.operationType = operationType;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setSerialNum(String serialNum) {
            this.serialNum = serialNum;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }
}
