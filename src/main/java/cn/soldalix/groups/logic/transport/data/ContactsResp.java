/*
 * Carries contacts together with their metadata, group relations and client groups in one object;
 * all four lists are public and stay null unless set or parsed.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ContactsResp {
    public List<ContactInfo> contacts;
    public List<MetaData> metaDatas;
    public List<GroupRelationInfo> relations;
    public List<GroupInfo> clients;

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    public void setClients(List<GroupInfo> clients) {
        this.clients = clients;
    }

    public void setContacts(List<ContactInfo> contacts) {
        this.contacts = contacts;
    }
}
