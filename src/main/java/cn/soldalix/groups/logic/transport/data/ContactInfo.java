/*
 * Contact record for the business module that converts itself to and from JSON through the shared
 * Gson instance from GsonUtil. parse builds a ContactInfo from a JSON string and toJson writes one
 * back, each catching any exception, printing its stack trace and falling back to a default rather
 * than throwing. The remaining members are plain accessors over private fields, apart from the
 * public weixin field.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 商务模块联系人
 */
@SuppressWarnings("all")
public class ContactInfo {
    private Long agentId;
    private String agentName;
    private String avatar;
    private Long clientId;
    private String clientName;
    private String email;
    private String job;
    private String mobile;
    private String name;
    private String phone;
    private String status;
    private String address;
    private String description;
    private Long id;
    /**
     * The only public field; it has no accessor pair.
     */
    public String weixin;

    /**
     * Returns null when Gson throws on malformed JSON, and also for null input, so callers must
     * check the result.
     */
    public static ContactInfo parse(String json) {
        ContactInfo obj = null;
        try {
            obj = GsonUtil.getGson().fromJson(json, ContactInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getClientName() {
        return clientName;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getEmail() {
        return email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJob() {
        return job;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Falls back to an empty string, not null, when serialisation throws, unlike
     * ContactListResp.toJson.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Values the callers read and write by these names.
    private String action;

    /**
     * Write-only here: action has no getter, so it is read only through serialisation such as
     * toJson.
     */
    public void setAction(String action) {
        this.action = action;
    }
}
