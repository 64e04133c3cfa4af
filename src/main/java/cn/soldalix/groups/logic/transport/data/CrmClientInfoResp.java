package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.util.List;

public class CrmClientInfoResp extends BaseResp {
    private String activeRate;
    private List<ClientInfo> clients;

    public String getActiveRate() {
        return activeRate;
    }

    public List<ClientInfo> getClients() {
        return clients;
    }

    public static class ClientInfo extends GroupBaseInfo {
        private Long clientId;
        private String clientName;
        private List<MetaData> metaDatas;

        public List<MetaData> getMetaDatas() {
            return metaDatas;
        }

        public void setMetaDatas(List<MetaData> metaDatas) {
            this.metaDatas = metaDatas;
        }

        public void setClientId(Long clientId) {
            this.clientId = clientId;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public static ClientInfo fromJson(String json) {
            return GsonUtil.getGson().fromJson(json, ClientInfo.class);
        }

        public static ClientInfo fromJson3(String json) {
            return GsonUtil.getGson().fromJson(json, ClientInfo.class);
        }

        public String toJson5() {
            return GsonUtil.getGson().toJson(this);
        }
    }
}
