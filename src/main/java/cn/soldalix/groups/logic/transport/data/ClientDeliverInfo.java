/*
 * Links one client, by id and name, to the list of categories delivered to it, and converts itself
 * to and from JSON with the Gson from GsonUtil. Parse and serialize failures are printed and
 * reported as null.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class ClientDeliverInfo {
    private Long clientId;
    private String clientName;
    private List<CategoryResp.Category> delivers;

    /**
     * Malformed text returns null rather than throwing, so every caller must check the result.
     */
    public static ClientDeliverInfo parseJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, ClientDeliverInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setDelivers(List<CategoryResp.Category> delivers) {
        this.delivers = delivers;
    }

    public String getClientName() {
        return clientName;
    }

    public List<CategoryResp.Category> getDelivers() {
        return delivers;
    }

    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
