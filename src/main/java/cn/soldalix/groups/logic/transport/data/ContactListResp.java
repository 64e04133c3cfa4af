/*
 * Response holding a single contact in object and a list in contacts, parsed from and written to
 * JSON with the shared Gson instance; both conversions print and swallow exceptions.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 * 联系人相关 返回对象实体类<br>
 * <p>
 */
@SuppressWarnings("unused")
public class ContactListResp extends BaseResp {
    private ContactInfo object;
    private List<ContactInfo> contacts;

    public static ContactListResp parse(String text) {
        ContactListResp resp = null;
        try {
            resp = GsonUtil.getGson().fromJson(text, ContactListResp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public ContactInfo getObject() {
        return object;
    }

    public void setObject(ContactInfo object) {
        this.object = object;
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    /**
     * Returns null when serialisation throws, whereas ContactInfo.toJson returns an empty string.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
