/*
 * Loads the current user's groups from the content provider and turns each row into a GroupEntry,
 * in a fixed order of groups. On its first run, loadInBackground builds a SQL selection from the
 * type and exclusion filters. It then queries through the overridable projection, selection and
 * sort hooks, keeps one row per group id, and sorts the rows into separate lists before joining
 * them. The pinnedFirst flag affects both sortOrder and that sorting. ListLoader handles caching
 * and delivery; a change under the group URI triggers a reload at most once every 500 ms.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;

import java.util.ArrayList;
import java.util.Collections;

public class GroupListLoader extends ListLoader<GroupListLoader.GroupEntry> {

    /**
     * When true, rows whose isTop equals the enabled toggle value go to the front, and the sort
     * starts with pId; when false, isTop plays no part in where a row lands.
     */
    private boolean pinnedFirst = true;
    /**
     * loadInBackground reads these columns by index (0 gId, 3 type, 6 status, 10 isTop, 15 sort,
     * 17 isChat), so inserting or moving a column shifts every later index.
     */
    private String[] projection = {
            "MGroup.gId",
            "MGroup.number",
            "MGroup.name",
            "MGroup.type",
            "MGroup.count",
            "MGroup.logo",
            "MGroup.status",
            "MGroup.pId",
            "MGroup.oType",
            "MGroup.vType",
            "MGroup.isTop",
            "MGroup.nId",
            "MGroup.is_stu_new",
            "MGroup.is_withdraw",
            "MGroup.is_show_app",
            "MGroup.sort",
            "MGroup.sN",
            "MGroup.isChat"
    };

    /**
     * 选择条件
     */
    protected String selection;

    /**
     * 选择条件参数
     */
    protected String[] selectionArgs;

    /**
     * 不需要包含的会话组id
     */
    private String[] excludedGroupIds;

    /**
     * 会话组类型
     */
    private String[] types;

    /**
     * 不需要包含的会话组类型
     */
    private String[] excludedTypes;

    /**
     * Bound to the first ? of every selection that buildSelection produces.
     */
    protected final String userId;

    /**
     * Set on the first loadInBackground so that buildSelection runs once per instance; types or
     * exclusions changed later, for example through setTypes, do not reach the query.
     */
    private boolean queried;

    /**
     * Null or empty filter arrays mean no filter; the 500 ms throttle limits content-change
     * reloads to one per half second.
     */
    public GroupListLoader(Context context, String userId, String[] types, String[] excludedTypes) {
        super(context);
        this.userId = userId;
        this.types = types;
        this.excludedTypes = excludedTypes;
        setUpdateThrottle(500);
    }

    @Override
    protected Loader<ArrayList<GroupEntry>>.ForceLoadContentObserver createObserver() {

        // Watches the group URI and everything below it; ListLoader keeps this observer and
        // unregisters it on reset. The query itself goes to gMyRUri, not to this URI.
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        getContext().getContentResolver().registerContentObserver(
                ClassTreeContract.GUris.gUri, true, observer);

        return observer;
    }

    /**
     * Call before the first load; a later change applies only from the next load on.
     */
    public void setPinnedFirst(boolean pinnedFirst) {
        this.pinnedFirst = pinnedFirst;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    /**
     * ASC binds only to LOWER(MGroup.py); pId and sort use SQL's default ascending order. isTop
     * DESC is the last key and only breaks ties; pinned rows reach the front through
     * loadInBackground, not through this order.
     */
    protected String sortOrder() {
        if (pinnedFirst) {
            return "MGroup.pId,MGroup.sort,LOWER(MGroup.py) ASC,MGroup.isTop DESC";
        }
        return "MGroup.sort,LOWER(MGroup.py) ASC";
    }

    /**
     * Writes selection and selectionArgs as a pair. Each clause's values are appended to args in
     * the order the clauses are written, so the n-th ? gets the n-th argument. An empty array
     * counts as no filter, the same as null.
     */
    protected void buildSelection() {
        if ((types == null || types.length <= 0) && (excludedTypes == null || excludedTypes.length <= 0) &&
                (excludedGroupIds == null || excludedGroupIds.length <= 0)) {
            // The "is null" alternative keeps rows with no oType; a comparison with NULL is never
            // true in SQL, so != alone would drop them.
            this.selection = "MGroup.userId=? AND MGroup.status NOT IN ('d') AND (MGroup.oType != 500000000 OR MGroup.oType is null)";
            this.selectionArgs = new String[]{userId};
            return;
        }
        StringBuilder builder = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        builder.append("MGroup.userId=? AND MGroup.status NOT IN ('d') AND (MGroup.oType != 500000000 OR MGroup.oType is null)");
        args.add(userId);
        // Included types become an IN condition written by ContentQueries.appendInClause; their
        // values follow userId in args.
        if (types != null && types.length > 0) {
            builder.append(" AND ").append("MGroup.type");
            ContentQueries.appendInClause(types.length, builder);
            Collections.addAll(args, types);
        }
        // One excluded value uses != and several use NOT IN. For example, excludedTypes {"5"}
        // appends " AND MGroup.type!=?" and adds "5" to args.
        if (excludedTypes != null && excludedTypes.length > 0) {
            builder.append(" AND ").append("MGroup.type");
            int length = excludedTypes.length;
            if (length == 1) {
                builder.append("!=?");
            } else {
                builder.append(" NOT IN");
                ContentQueries.appendPlaceholders(length, builder);
            }
            Collections.addAll(args, excludedTypes);
        }
        // Excluded group ids follow the same one-versus-many rule, and their values come last in
        // args.
        if (excludedGroupIds != null && excludedGroupIds.length > 0) {
            builder.append(" AND ").append("MGroup.gId");
            int length = excludedGroupIds.length;
            if (length == 1) {
                builder.append("!=?");
            } else {
                builder.append(" NOT IN");
                ContentQueries.appendPlaceholders(length, builder);
            }
            Collections.addAll(args, excludedGroupIds);
        }
        selection = builder.toString();
        selectionArgs = args.toArray(new String[args.size()]);
    }

    /**
     * Goes through the getter hooks and sortOrder so a subclass can change the columns, filter or
     * order; a changed projection must keep the indexes loadInBackground reads.
     */
    protected Cursor queryCursor() {
        return getContext().getContentResolver().query(ClassTreeContract.GUris.gMyRUri, getProjection(), getSelection(), getSelectionArgs(), sortOrder());
    }

    protected String[] getProjection() {
        return projection;
    }

    protected String getSelection() {
        return selection;
    }

    protected String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public ArrayList<GroupEntry> loadInBackground() {
        // The selection is built here rather than in the constructor, so setters called before the
        // first load still take effect.
        if (!queried) {
            queried = true;
            buildSelection();
        }
        Cursor cursor = null;
        ArrayList<GroupEntry> children = null;
        ArrayList<GroupEntry> pinned = null;
        ArrayList<GroupEntry> data = null;
        ArrayList<GroupEntry> k12 = null;
        ArrayList<GroupEntry> parent = null;
        try {
            cursor = queryCursor();
            // A null or empty cursor skips all of the work and falls through to the empty list at
            // the end, so callers never get null.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Records the group ids already taken; if a gId appears again, only its first row
                // in sort order is kept.
                ArrayList<String> ids = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    String groupId = cursor.getString(0);
                    String status = cursor.getString(6);
                    if (ids.contains(groupId)) {
                        continue;
                    }
                    ids.add(groupId);
                    String type = cursor.getString(3);
                    GroupEntry entry = new GroupEntry();
                    entry.setGroupId(groupId);
                    entry.setNumber(cursor.getString(1));
                    entry.setName(cursor.getString(2));
                    entry.setType(type);
                    entry.setCount(cursor.getInt(4));
                    entry.setLogo(cursor.getString(5));
                    entry.setStatus(status);
                    entry.setParentId(cursor.getString(7));
                    entry.setOType(cursor.getString(8));
                    entry.setVType(cursor.getString(9));
                    int isTop = cursor.getInt(10);
                    entry.setIsTop(isTop);
                    entry.setNId(cursor.getString(11));
                    entry.setSort(cursor.getInt(15));
                    entry.setSN(cursor.getString(16));
                    entry.setIsChat(cursor.getInt(17));

                    // Pinned rows are taken out before the status and type checks, so a pinned row
                    // never lands in another list.
                    if (pinnedFirst && Constants.ToggleFlag.ENABLED.intValue() == isTop) {
                        if (pinned == null) {
                            pinned = new ArrayList<GroupEntry>();
                        }
                        pinned.add(entry);
                        continue;
                    }
                    // Status "g" is checked before type "22", so a row that has both goes to k12.
                    if ("g".equals(status)) {
                        if (k12 == null) {
                            k12 = new ArrayList<GroupEntry>();
                        }
                        k12.add(entry);
                    } else if ("22".equals(type)) {
                        if (parent == null) {
                            parent = new ArrayList<GroupEntry>();
                        }
                        parent.add(entry);
                    } else {
                        if (data == null) {
                            data = new ArrayList<GroupEntry>();
                        }
                        data.add(entry);
                    }
                }

                // The lists are joined in this order: pinned, type "22", other rows, status "g",
                // each keeping cursor order. For rows A pinned, B type 22, C status g and D other,
                // the result is [A, B, D, C].
                if (k12 != null && !k12.isEmpty()) {
                    if (data != null && !data.isEmpty()) {
                        data.addAll(k12);
                        k12.clear();
                    } else {
                        data = k12;
                    }
                }

                // Whichever list gets the others appended behind it becomes the result, so the
                // returned list can be any of the original lists.
                if (parent != null && !parent.isEmpty()) {
                    if (data != null && !data.isEmpty()) {
                        parent.addAll(data);
                    }
                    data = parent;
                }

                if (pinned != null && !pinned.isEmpty()) {
                    if (data != null && !data.isEmpty()) {
                        pinned.addAll(data);
                    }
                    data = pinned;
                }
                children = data;
                ids.clear();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return children == null ? new ArrayList<GroupEntry>() : children;
    }

    /**
     * Holds one row of the group query; children, childCount, labels, unread, extra and groupSpace
     * are never set by loadInBackground.
     */
    public static class GroupEntry {
        private String groupId;
        private String number;
        private String name;
        private String type;
        private int count;
        private String logo;
        private String status;
        private String parentId;
        private ArrayList<GroupEntry> children;
        private int childCount;
        private ArrayList<String> labels;
        private int unread;
        private String oType;
        private String vType;
        private int isTop;
        private String nId;
        public String extra;
        /** The group space cached under m_group_space (GroupAppListLoader). */
        public String groupSpace;
        public int sort;
        private int isChat;
        // Shown on the main screen's group header; the group table holds no columns for them,
        // so they stay null until the entry is given them.
        private String icon;
        private String intro;
        private String category;
        private String notice;

        public String getIcon() {
            return icon;
        }

        public String getIntro() {
            return intro;
        }

        public String getCategory() {
            return category;
        }

        public String getNotice() {
            return notice;
        }

        public ArrayList<GroupEntry> getChildren() {
            return children;
        }

        public void setChildren(ArrayList<GroupEntry> children) {
            this.children = children;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public void setLabels(ArrayList<String> labels) {
            this.labels = labels;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUnread(int unread) {
            this.unread = unread;
        }

        public ArrayList<String> getLabels() {
            return labels;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setIsChat(int isChat) {
            this.isChat = isChat;
        }

        public int getUnread() {
            return unread;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setIsTop(int isTop) {
            this.isTop = isTop;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setChildCount(int childCount) {
            this.childCount = childCount;
        }

        public String getName() {
            return name;
        }

        public void setOType(String oType) {
            this.oType = oType;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getNumber() {
            return number;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getType() {
            return type;
        }

        public void setSN(String sn) {
        }

        public int getIsChat() {
            return isChat;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getIsTop() {
            return isTop;
        }

        public void setVType(String vType) {
            this.vType = vType;
        }

        public String getLogo() {
            return logo;
        }

        public void setNId(String nId) {
            this.nId = nId;
        }

        public String getOType() {
            return oType;
        }

        public String getParentId() {
            return parentId;
        }

        public int getChildCount() {
            return childCount;
        }

        public String getStatus() {
            return status;
        }

        public String getVType() {
            return vType;
        }

        public String getNId() {
            return nId;
        }
    }
}
