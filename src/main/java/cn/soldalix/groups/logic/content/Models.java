package cn.soldalix.groups.logic.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import cn.soldalix.groups.logic.MessageManager;

/**
 * Rows the message search screens read from MGProvider: the apps of a group, the app types with
 * their parent types, groups, members and the VC entries of a group.
 */
public final class Models {

    private Models() {
    }

    private static String str(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }

    /** One app of a group (GroupAppRelation), with the role the user has in it. */
    public static class AppEntry {
        private String type;
        private String name;
        private String category;
        private int role;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }

        /** Whether the group has the app of that type with that status (for example "1", on). */
        public static boolean hasPermission(Context context, String groupNumber, String type, String userId,
                                            String status) {
            return ContentQueries.GroupApp.isEnabled(context, groupNumber, type, userId, status);
        }
    }

    /** One app type (App table); a child type names its parent in pId. */
    public static class TypeEntry {
        private String type;
        private String title;
        private String parentType;
        private String url;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getParentType() {
            return parentType;
        }

        static TypeEntry from(Cursor c) {
            TypeEntry entry = new TypeEntry();
            entry.type = str(c, "type");
            String title = str(c, "title");
            entry.title = title != null && title.length() > 0 ? title : str(c, "name");
            entry.parentType = str(c, "pId");
            entry.url = str(c, "url");
            return entry;
        }

        private static ArrayList<TypeEntry> list(Context context, String selection, String[] args) {
            ArrayList<TypeEntry> list = new ArrayList<TypeEntry>();
            Cursor c = null;
            try {
                c = context.getContentResolver().query(ClassTreeContract.AppUris.contentUri, null, selection, args,
                        "sort ASC");
                while (c != null && c.moveToNext()) {
                    list.add(from(c));
                }
            } finally {
                ContentQueries.closeQuietly(c);
            }
            return list;
        }

        /** The user's app type of that key, or null. */
        public static TypeEntry query(Context context, String userId, String type) {
            ArrayList<TypeEntry> list = list(context, "userId=? AND type=?", new String[]{userId, type});
            return list.isEmpty() ? null : list.get(0);
        }

        public static TypeEntry find(Context context, String userId, String type) {
            return query(context, userId, type);
        }

        /** The types whose parent is that key. */
        public static ArrayList<TypeEntry> queryChildren(Context context, String userId, String parentType) {
            return list(context, "userId=? AND pId=?", new String[]{userId, parentType});
        }

        /** The page that creates a message of that type (the type's url), or null. */
        public static String getCreateUrl(Context context, String type, String userId) {
            TypeEntry entry = query(context, userId, type);
            return entry == null ? null : entry.url;
        }
    }

    /** One group (MGroup) of the user. */
    public static class GroupEntry {
        private String id;
        private String number;
        private String name;
        private String type;
        private String parentId;
        private String parentNumber;
        public String groupName;

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /** The number of the group's parent group (a class's school), or null. */
        public String getParentNumber() {
            return parentNumber;
        }

        /** The user's group of that number in the table at uri, with its parent's number; or null. */
        public static GroupEntry query(Context context, Uri uri, String number, String userId) {
            GroupEntry entry = null;
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, null, "number=? AND userId=? AND status NOT IN ('d')",
                        new String[]{number, userId}, null);
                if (c != null && c.moveToFirst()) {
                    entry = new GroupEntry();
                    entry.id = str(c, "gId");
                    entry.number = str(c, "number");
                    entry.name = str(c, "name");
                    entry.groupName = entry.name;
                    entry.type = str(c, "type");
                    entry.parentId = str(c, "pId");
                }
            } finally {
                ContentQueries.closeQuietly(c);
            }
            if (entry != null && entry.parentId != null && entry.parentId.length() > 0) {
                ContentQueries.GroupInfo2 parent = ContentQueries.GroupInfo2.queryById(context, uri, entry.parentId, userId);
                if (parent != null) {
                    entry.parentNumber = parent.getNumber();
                }
            }
            return entry;
        }
    }

    /** The membership of a person in a group (GroupRelation). */
    public static class MemberEntry {

        /** The person's role (user type) in the group, or null when not a member. */
        public static String getRole(Context context, String groupNo, String personId, String userId) {
            return ContentQueries.GroupMember.queryUserType(context, groupNo, personId, userId);
        }

        /**
         * Whether the person may not publish in the group: a member who is neither manager nor
         * admin of it.
         */
        public static boolean isRestricted(Context context, String groupNo, String personId, String userId) {
            return !ContentQueries.GroupMember.isManager(context, groupNo, personId, userId)
                    && !ContentQueries.GroupMember.isAdmin(context, groupNo, personId, userId);
        }
    }

    /** A VC (video course) entry of a group: a message of the group's table, by its id. */
    public static class VcEntry {
        private String ownerId;
        private String avatar;
        private String name;

        public String getOwnerId() {
            return ownerId;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        /** The entry (message msgId) in the messages of group vcNumber, or null. */
        public static VcEntry query(Context context, String vcNumber, String msgId, String userId) {
            VcEntry entry = null;
            Cursor c = null;
            try {
                c = context.getContentResolver().query(MessageManager.getGroupMessageUri(vcNumber),
                        new String[]{"fuId", "fua", "title", "fun"}, "msgId=? AND userId=?",
                        new String[]{msgId, userId}, null);
                if (c != null && c.moveToFirst()) {
                    entry = new VcEntry();
                    entry.ownerId = c.getString(0);
                    entry.avatar = c.getString(1);
                    entry.name = c.getString(2) != null ? c.getString(2) : c.getString(3);
                }
            } finally {
                ContentQueries.closeQuietly(c);
            }
            return entry;
        }
    }
}
