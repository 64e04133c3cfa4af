package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class UserPayload implements Serializable {
    public static class UserAccount implements Serializable {
        private Long id;
        private String idCard;
        private String status;
        private String infoJson;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setInfoJson(String infoJson) {
            this.infoJson = infoJson;
        }

        public void setIdCard(String idCard) {
            this.idCard = idCard;
        }

        public String getIdCard() {
            return idCard;
        }
    }
}
