/*
 * Turns group relation entries into PraiseInfo recipients appended to a Message's toUsers list,
 * creating the list when the message has none. Both methods build identical entries; the second
 * also lets a callback see or adjust each new entry before it is added.
 */
package cn.soldalix.groups.utils;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RelationInfoConverter {

    public interface RelationInfoCallback {
        void onRelationAdded(PraiseInfo praiseInfo, GroupRelationInfo groupRelationInfo);
    }

    public static void addRelations(Message m, List<GroupRelationInfo> relations) {
        // A relation list that Utility.isEmpty reports as empty leaves the message untouched.
        if (Utility.isEmpty((Collection) relations)) {
            return;
        }

        List<PraiseInfo> toUsers = m.getToUsers();
        if (toUsers == null) {
            toUsers = new ArrayList<PraiseInfo>();
        }
        for (GroupRelationInfo gr : relations) {
            PraiseInfo u = new PraiseInfo();
            u.setName(gr.getName());
            u.setType(gr.getType());
            u.setAvatar(gr.getAvatar());
            // Every added entry gets status "1"; the user id string is parsed as a long, so a
            // non-numeric id throws NumberFormatException, ends the loop and skips setToUsers.
            u.setStatus("1");
            u.setUserId(Long.valueOf(Long.parseLong(gr.getUserId())));
            u.setUserType(gr.getUserType());
            // There is no duplicate check, so a relation already present is appended again.
            toUsers.add(u);
        }
        m.setToUsers(toUsers);
    }

    public static void addRelationsWithCallback(Message m, List<GroupRelationInfo> relations, RelationInfoCallback callback) {
        if (Utility.isEmpty((Collection) relations)) {
            return;
        }

        List<PraiseInfo> toUsers = m.getToUsers();
        if (toUsers == null) {
            toUsers = new ArrayList<PraiseInfo>();
        }
        for (GroupRelationInfo gr : relations) {
            PraiseInfo u = new PraiseInfo();
            u.setName(gr.getName());
            u.setType(gr.getType());
            u.setAvatar(gr.getAvatar());
            u.setStatus("1");
            u.setUserId(Long.valueOf(Long.parseLong(gr.getUserId())));
            u.setUserType(gr.getUserType());
            if (callback != null) {
                // The callback runs before add, so any change it makes to u is what gets stored.
                callback.onRelationAdded(u, gr);
            }
            toUsers.add(u);
        }
        m.setToUsers(toUsers);
    }
}
