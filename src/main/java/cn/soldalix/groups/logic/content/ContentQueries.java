package cn.soldalix.groups.logic.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.transport.data.MetaData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Row types of the local store (MainV2.db through MGProvider) with the queries the app runs on
 * them. Every query passes its values as selection arguments.
 */
public class ContentQueries {

    public static final String[] PROJECTION_COUNT = new String[]{"COUNT(*)"};

    interface RowMapper<T> {
        T map(Cursor c);
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static void close(Cursor cursor) {
        closeQuietly(cursor);
    }

    /** Row count of the cursor; 0 for null. */
    public static int count(Cursor cursor) {
        return cursor != null ? cursor.getCount() : 0;
    }

    public static boolean hasFirstRow(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /** Column 0 of the first row, then closes the cursor. */
    public static String readFirstString(Cursor cursor) {
        try {
            return moveToFirst(cursor) ? cursor.getString(0) : null;
        } finally {
            closeQuietly(cursor);
        }
    }

    /** Column 0 of the first row as int (0 when there is none), then closes the cursor. */
    public static int readFirstInt(Cursor cursor) {
        try {
            return moveToFirst(cursor) ? cursor.getInt(0) : 0;
        } finally {
            closeQuietly(cursor);
        }
    }

    /** A LIKE argument that matches the text anywhere. */
    public static String likePattern(String text) {
        return "%" + (text != null ? text : "") + "%";
    }

    /** Appends " IN (?,?,...)" with count placeholders. */
    public static void appendInClause(int count, StringBuilder builder) {
        builder.append(" IN ");
        appendPlaceholders(count, builder);
    }

    /** Appends "(?,?,...)" with count placeholders. */
    public static void appendPlaceholders(int count, StringBuilder builder) {
        builder.append("(");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        builder.append(")");
    }

    /**
     * Appends "column IN (?,..)" and " AND extra=?" for each extra column to builder, and returns
     * the values in the same order.
     */
    public static String[] buildSelection(StringBuilder builder, String column, String[] values,
                                          String[] extraColumns, String[] extraValues) {
        ArrayList<String> args = new ArrayList<String>();
        builder.append(column);
        appendInClause(values != null ? values.length : 0, builder);
        if (values != null) {
            Collections.addAll(args, values);
        }
        if (extraColumns != null) {
            for (int i = 0; i < extraColumns.length; i++) {
                builder.append(" AND ").append(extraColumns[i]).append("=?");
                args.add(extraValues[i]);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    public static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    // ---- shared helpers ----

    static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? null : c.getString(i);
    }

    static int intv(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? 0 : c.getInt(i);
    }

    static long longv(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? 0L : c.getLong(i);
    }

    static int parseInt(String s) {
        try {
            return s != null ? Integer.parseInt(s.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long parseLong(String s) {
        try {
            return s != null ? Long.parseLong(s.trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static String[] args(String... values) {
        return values;
    }

    static String[] concat(String[] first, String... rest) {
        String[] out = new String[(first != null ? first.length : 0) + rest.length];
        int n = 0;
        if (first != null) {
            for (String s : first) {
                out[n++] = s;
            }
        }
        for (String s : rest) {
            out[n++] = s;
        }
        return out;
    }

    static String in(String column, int count) {
        StringBuilder sb = new StringBuilder(column);
        appendInClause(count, sb);
        return sb.toString();
    }

    static <T> ArrayList<T> all(Context context, Uri uri, String selection, String[] selectionArgs,
                                String order, RowMapper<T> mapper) {
        ArrayList<T> list = new ArrayList<T>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, selection, selectionArgs, order);
            while (c != null && c.moveToNext()) {
                list.add(mapper.map(c));
            }
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    static <T> T first(Context context, Uri uri, String selection, String[] selectionArgs,
                       String order, RowMapper<T> mapper) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, selection, selectionArgs, order);
            return (c != null && c.moveToFirst()) ? mapper.map(c) : null;
        } finally {
            closeQuietly(c);
        }
    }

    static String firstString(Context context, Uri uri, String column, String selection,
                              String[] selectionArgs, String order) {
        return readFirstString(context.getContentResolver().query(uri, new String[]{column}, selection,
                selectionArgs, order));
    }

    static ArrayList<String> strings(Context context, Uri uri, String column, String selection,
                                     String[] selectionArgs, String order) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, order);
            while (c != null && c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    static boolean exists(Context context, Uri uri, String selection, String[] selectionArgs) {
        return readFirstInt(context.getContentResolver().query(uri, PROJECTION_COUNT, selection,
                selectionArgs, null)) > 0;
    }

    static int update(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return context.getContentResolver().update(uri, values, selection, selectionArgs);
    }

    static ContentValues values(String column, Object value) {
        ContentValues v = new ContentValues();
        if (value == null) {
            v.putNull(column);
        } else if (value instanceof Integer) {
            v.put(column, (Integer) value);
        } else if (value instanceof Long) {
            v.put(column, (Long) value);
        } else {
            v.put(column, String.valueOf(value));
        }
        return v;
    }

    public static class GroupInfo2 {

        private String avatar;
        private String campus;
        private String campusName;
        private String category;
        private String categoryType;
        private String classId;
        private int count;
        private String courseTitle;
        private String cover;
        private String desc;
        private String description;
        private int elective;
        private String ex;
        private String flag;
        private String fromViewId;
        private String fullName;
        private String groupId;
        private String groupName;
        private String groupNumber;
        private String groupType;
        private Long id;
        private String identify;
        private String info;
        private String inviteFlag;
        private int isAddressList;
        private int isAudit;
        private int isChat;
        private int isInvite;
        private int isMN;
        private int isNew;
        private int isOpen;
        private int isOver;
        private int isReview;
        private int isShowApp;
        private int isStuNew;
        private int isTop;
        private int isWithdraw;
        private String logo;
        private String logoUrl;
        private String memberStatus;
        private String nId;
        private String name;
        private String number;
        private String oType;
        private String orgType;
        private String ownerId;
        private String ownerName;
        private String pId;
        private String parentId;
        private String phone;
        private String pinyin;
        private String py;
        private String qrCode;
        private String role;
        private String qCode;
        private String cTime;
        private String lTime;
        private String roleType;
        private String sn;
        private String schoolCode;
        private String schoolId;
        private String schoolName;
        private String sessionId;
        private int sort;
        private String sourceType;
        private String status;
        private String summary;
        private long time;
        private String title;
        private String type;
        private String typeId;
        private String userId;
        private String vType;
        private String viewId;
        private String viewType;
        private String year;

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setCampus(String campus) {
            this.campus = campus;
        }

        public String getCampusName() {
            return campusName;
        }

        public String getCategory() {
            return category;
        }

        public String getCategoryType() {
            return categoryType;
        }

        public String getClassId() {
            return classId;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getCourseTitle() {
            return courseTitle;
        }

        public String getCover() {
            return cover;
        }

        public String getDesc() {
            return desc;
        }

        public String getDescription() {
            return description;
        }

        public void setElective(int elective) {
            this.elective = elective;
        }

        public String getEx() {
            return ex;
        }

        public String getFlag() {
            return flag;
        }

        public String getFromViewId() {
            return fromViewId;
        }

        public String getFullName() {
            return fullName;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getGroupType() {
            return groupType;
        }

        public Long getId() {
            return id;
        }

        public String getIdentify() {
            return identify;
        }

        public void setIdentify(String identify) {
            this.identify = identify;
        }

        public String getInfo() {
            return info;
        }

        public String getInviteFlag() {
            return inviteFlag;
        }

        public int getIsAddressList() {
            return isAddressList;
        }

        public void setIsAddressList(int isAddressList) {
            this.isAddressList = isAddressList;
        }

        public int getIsAudit() {
            return isAudit;
        }

        public void setIsAudit(int isAudit) {
            this.isAudit = isAudit;
        }

        public int getIsChat() {
            return isChat;
        }

        public void setIsChat(int isChat) {
            this.isChat = isChat;
        }

        public int getIsInvite() {
            return isInvite;
        }

        public void setIsInvite(int isInvite) {
            this.isInvite = isInvite;
        }

        public int getIsMN() {
            return isMN;
        }

        public void setIsMN(int isMN) {
            this.isMN = isMN;
        }

        public int getIsNew() {
            return isNew;
        }

        public void setIsNew(int isNew) {
            this.isNew = isNew;
        }

        public void setIsOpen(int isOpen) {
            this.isOpen = isOpen;
        }

        public void setIsOver(int isOver) {
            this.isOver = isOver;
        }

        public int getIsReview() {
            return isReview;
        }

        public void setIsReview(int isReview) {
            this.isReview = isReview;
        }

        public int getIsShowApp() {
            return isShowApp;
        }

        public void setIsShowApp(int isShowApp) {
            this.isShowApp = isShowApp;
        }

        public int getIsStuNew() {
            return isStuNew;
        }

        public void setIsStuNew(int isStuNew) {
            this.isStuNew = isStuNew;
        }

        public void setIsTop(int isTop) {
            this.isTop = isTop;
        }

        public int getIsWithdraw() {
            return isWithdraw;
        }

        public void setIsWithdraw(int isWithdraw) {
            this.isWithdraw = isWithdraw;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getMemberStatus() {
            return memberStatus;
        }

        public void setNId(String nId) {
            this.nId = nId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getOType() {
            return oType;
        }

        public void setOType(String oType) {
            this.oType = oType;
        }

        public String getOrgType() {
            return orgType;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public String getPId() {
            return pId;
        }

        public void setPId(String pId) {
            this.pId = pId;
        }

        public String getParentId() {
            return parentId;
        }

        public String getPhone() {
            return phone;
        }

        public void setPinyin(String pinyin) {
            this.pinyin = pinyin;
        }

        public String getPy() {
            return py;
        }

        public String getQrCode() {
            return qrCode;
        }

        public String getRole() {
            return role;
        }

        public String getRoleType() {
            return roleType;
        }

        public String getSN() {
            return sn;
        }

        public String getSchoolCode() {
            return schoolCode;
        }

        public String getSchoolId() {
            return schoolId;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getSummary() {
            return summary;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTypeId() {
            return typeId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getVType() {
            return vType;
        }

        public void setVType(String vType) {
            this.vType = vType;
        }

        public String getViewId() {
            return viewId;
        }

        public String getViewType() {
            return viewType;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setSN(String sn) {
            this.sn = sn;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setQCode(String qCode) {
            this.qCode = qCode;
        }

        public void setCTime(String cTime) {
            this.cTime = cTime;
        }

        public void setLTime(String lTime) {
            this.lTime = lTime;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (groupId != null) values.put("gId", groupId);
            if (number != null) values.put("number", number);
            if (groupNumber != null) values.put("number", groupNumber);
            if (name != null) values.put("name", name);
            if (groupName != null) values.put("name", groupName);
            if (py != null) values.put("py", py);
            if (pinyin != null) values.put("py", pinyin);
            if (type != null) values.put("type", type);
            if (groupType != null) values.put("type", groupType);
            if (oType != null) values.put("oType", oType);
            if (orgType != null) values.put("oType", orgType);
            if (desc != null) values.put("desc", desc);
            if (description != null) values.put("desc", description);
            values.put("count", count);
            if (status != null) values.put("status", status);
            if (campus != null) values.put("campus", campus);
            if (year != null) values.put("year", year);
            if (logo != null) values.put("logo", logo);
            if (sn != null) values.put("sN", sn);
            if (title != null) values.put("title", title);
            values.put("time", time);
            values.put("sort", sort);
            if (pId != null) values.put("pId", pId);
            if (parentId != null) values.put("pId", parentId);
            if (ex != null) values.put("ex", ex);
            if (identify != null) values.put("identify", identify);
            if (vType != null) values.put("vType", vType);
            if (viewType != null) values.put("vType", viewType);
            values.put("isTop", isTop);
            values.put("isOpen", isOpen);
            values.put("isChat", isChat);
            values.put("isNew", isNew);
            values.put("isReview", isReview);
            values.put("isInvite", isInvite);
            values.put("isAddressList", isAddressList);
            values.put("isAudit", isAudit);
            values.put("isOver", isOver);
            values.put("isMN", isMN);
            if (nId != null) values.put("nId", nId);
            values.put("elective", elective);
            values.put("is_stu_new", isStuNew);
            values.put("is_withdraw", isWithdraw);
            values.put("is_show_app", isShowApp);
            if (userId != null) values.put("userId", userId);
            if (schoolId != null) values.put("pId", schoolId);
            if (qCode != null) values.put("qCode", qCode);
            if (cTime != null) values.put("cTime", cTime);
            if (lTime != null) values.put("lTime", lTime);
            if (summary != null) values.put("desc", summary);
        }

        public static GroupInfo2 from(Cursor c) {
            GroupInfo2 v = new GroupInfo2();
            v.groupId = str(c, "gId");
            v.number = str(c, "number");
            v.groupNumber = str(c, "number");
            v.name = str(c, "name");
            v.groupName = str(c, "name");
            v.py = str(c, "py");
            v.pinyin = str(c, "py");
            v.type = str(c, "type");
            v.groupType = str(c, "type");
            v.role = str(c, "type");
            v.oType = str(c, "oType");
            v.orgType = str(c, "oType");
            v.desc = str(c, "desc");
            v.description = str(c, "desc");
            v.count = intv(c, "count");
            v.status = str(c, "status");
            v.campus = str(c, "campus");
            v.year = str(c, "year");
            v.logo = str(c, "logo");
            v.sn = str(c, "sN");
            v.title = str(c, "title");
            v.time = longv(c, "time");
            v.sort = intv(c, "sort");
            v.pId = str(c, "pId");
            v.parentId = str(c, "pId");
            v.ex = str(c, "ex");
            v.identify = str(c, "identify");
            v.vType = str(c, "vType");
            v.viewType = str(c, "vType");
            v.isTop = intv(c, "isTop");
            v.isOpen = intv(c, "isOpen");
            v.isChat = intv(c, "isChat");
            v.isNew = intv(c, "isNew");
            v.isReview = intv(c, "isReview");
            v.isInvite = intv(c, "isInvite");
            v.isAddressList = intv(c, "isAddressList");
            v.isAudit = intv(c, "isAudit");
            v.isOver = intv(c, "isOver");
            v.isMN = intv(c, "isMN");
            v.nId = str(c, "nId");
            v.elective = intv(c, "elective");
            v.isStuNew = intv(c, "is_stu_new");
            v.isWithdraw = intv(c, "is_withdraw");
            v.isShowApp = intv(c, "is_show_app");
            v.userId = str(c, "userId");
            v.schoolId = str(c, "pId");
            v.summary = str(c, "desc");
            return v;
        }


        public boolean isInvite() {
            return isInvite == 1;
        }

        /** 1 while the user's row of the group is active (status "1"), 0 otherwise. */
        public int getJoinState() {
            return "1".equals(status) ? 1 : 0;
        }

        private int notifyState;

        /** The group's notice state; the local group table keeps none, so it reads 0. */
        public int getNotifyState() {
            return notifyState;
        }

        static final String BY_NUMBER = "number=? AND userId=?";

        public static GroupInfo2 findByNumber(Context context, Uri uri, String number, String userId) {
            return first(context, uri, BY_NUMBER, args(number, userId), null, GroupInfo2::from);
        }

        public static GroupInfo2 query(Context context, Uri uri, String number, String userId) {
            return findByNumber(context, uri, number, userId);
        }

        public static GroupInfo2 queryByNumber(Context context, Uri uri, String number, String userId) {
            return findByNumber(context, uri, number, userId);
        }

        public static GroupInfo2 queryGroup(Context context, Uri uri, String number, String userId) {
            return findByNumber(context, uri, number, userId);
        }

        public static GroupInfo2 findByGId(Context context, Uri uri, String gId, String userId) {
            return first(context, uri, "gId=? AND userId=?", args(gId, userId), null, GroupInfo2::from);
        }

        public static GroupInfo2 findByPIdUserType(Context context, Uri uri, String pId, String userId, String type) {
            return first(context, uri, "pId=? AND userId=? AND type=?", args(pId, userId, type), null, GroupInfo2::from);
        }

        public static GroupInfo2 findByParentAndType(Context context, Uri uri, String pId, String userId, String type) {
            return findByPIdUserType(context, uri, pId, userId, type);
        }

        /** The school row (type "5") whose gId is the given parent id. */
        public static GroupInfo2 queryById(Context context, Uri uri, String pId, String userId, String type) {
            return first(context, uri, "gId=? AND userId=? AND type=?", args(pId, userId, type), null, GroupInfo2::from);
        }

        public static GroupInfo2 queryById(Context context, Uri uri, String gId, String userId) {
            return findByGId(context, uri, gId, userId);
        }

        public static GroupInfo2 findFiveTypeByUserPId(Context context, Uri uri, String userId, String pId) {
            return queryById(context, uri, pId, userId, "5");
        }

        public static GroupInfo2 queryByClassId(Context context, Uri uri, String userId, String classId) {
            return first(context, uri, "gId=? AND userId=?", args(classId, userId), null, GroupInfo2::from);
        }

        public static ArrayList<GroupInfo2> queryAll(Context context, Uri uri, String userId) {
            return all(context, uri, "userId=? AND (status IS NULL OR status!='d')", args(userId), "sort", GroupInfo2::from);
        }

        public static ArrayList<GroupInfo2> getFiveTypeList(Context context, Uri uri, String userId) {
            return all(context, uri, "userId=? AND type=? AND (status IS NULL OR status!='d')", args(userId, "5"), "sort", GroupInfo2::from);
        }

        public static ArrayList<GroupInfo2> getListByNumbers(Context context, Uri uri, String userId, java.util.Collection<String> numbers) {
            if (numbers == null || numbers.isEmpty()) {
                return new ArrayList<GroupInfo2>();
            }
            String[] nos = numbers.toArray(new String[numbers.size()]);
            return all(context, uri, in("number", nos.length) + " AND userId=?", concat(nos, userId), null, GroupInfo2::from);
        }

        /** The gIds among the given ones that are stored for the user. */
        public static ArrayList<String> getGIdsByUser(Context context, Uri uri, String[] gIds, String userId) {
            return strings(context, uri, "gId", in("gId", gIds.length) + " AND userId=?", concat(gIds, userId), null);
        }

        /** Numbers of the groups of every user that are not deleted. */
        public static ArrayList<String> getActiveNumbers(Context context, String userId) {
            return strings(context, ClassTreeContract.GUris.gUri, "number", "userId=? AND (status IS NULL OR status!='d')", args(userId), null);
        }

        public static String getGroupType(Context context, Uri uri, String number, String userId) {
            return firstString(context, uri, "type", BY_NUMBER, args(number, userId), null);
        }

        public static String getTypeByNumber(Context context, Uri uri, String number, String userId) {
            return getGroupType(context, uri, number, userId);
        }

        public static String getNameByNumber(Context context, Uri uri, String number, String userId) {
            return firstString(context, uri, "name", BY_NUMBER, args(number, userId), null);
        }

        public static String queryName(Context context, Uri uri, String number, String userId) {
            return getNameByNumber(context, uri, number, userId);
        }

        public static String queryGroupId(Context context, Uri uri, String number, String userId) {
            return firstString(context, uri, "gId", BY_NUMBER, args(number, userId), null);
        }

        public static String getNumberByUserPId(Context context, Uri uri, String userId, String pId) {
            return firstString(context, uri, "number", "gId=? AND userId=?", args(pId, userId), null);
        }

        public static String getPIdByNumberInUser(Context context, Uri uri, String number, String userId) {
            return firstString(context, uri, "pId", BY_NUMBER, args(number, userId), null);
        }

        /** The parent (school) id of the group with that number, whichever user stored it. */
        public static String getPIdByNumber(Context context, String number) {
            return firstString(context, ClassTreeContract.GUris.gUri, "pId", "number=?", args(number), null);
        }

        public static String getSchoolId(Context context, String number) {
            return getPIdByNumber(context, number);
        }

        /** The gId of the group with that number. */
        public static String getClassId(Context context, String number) {
            return firstString(context, ClassTreeContract.GUris.gUri, "gId", "number=?", args(number), null);
        }

        public static boolean hasNumber(Context context, Uri uri, String number, String userId) {
            return exists(context, uri, BY_NUMBER, args(number, userId));
        }

    }

    public static class GroupMember {

        private int age;
        private String avatar;
        private String birth;
        private String birthday;
        private String cJson;
        private String createTime;
        private String groupNo;
        private int healthFlag;
        private String iTeacher;
        private String id;
        private int isStay;
        private String job;
        private String jobId;
        private String jobName;
        private String memberType;
        private String mobile;
        private String mobileNum;
        private String name;
        private int openAccount;
        private String parentId;
        private String personId;
        private String personKey;
        private String pinyin;
        private String qrcode;
        private String recordId;
        private String relation;
        private String role;
        private String roleType;
        private int sex;
        private String status;
        private String studentNo;
        private String studentNumber;
        private int syncState;
        private String type;
        private String userId;
        private String userType;
        private int workHours;
        private String lastTime;
        private String idCard;
        private String uJson;

        public void setAge(int age) {
            this.age = age;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getBirth() {
            return birth;
        }

        public String getBirthday() {
            return birthday;
        }

        public String getCJson() {
            return cJson;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        public void setHealthFlag(int healthFlag) {
            this.healthFlag = healthFlag;
        }

        public String getITeacher() {
            return iTeacher;
        }

        public void setITeacher(String iTeacher) {
            this.iTeacher = iTeacher;
        }

        public String getId() {
            return id;
        }

        public void setIsStay(int isStay) {
            this.isStay = isStay;
        }

        public String getJob() {
            return job;
        }

        public void setJob(String job) {
            this.job = job;
        }

        public String getJobId() {
            return jobId;
        }

        public String getJobName() {
            return jobName;
        }

        public String getMemberType() {
            return memberType;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getMobileNum() {
            return mobileNum;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getOpenAccount() {
            return openAccount;
        }

        public void setOpenAccount(int openAccount) {
            this.openAccount = openAccount;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getPersonId() {
            return personId;
        }

        public void setPersonId(String personId) {
            this.personId = personId;
        }

        public String getPersonKey() {
            return personKey;
        }

        public void setPinyin(String pinyin) {
            this.pinyin = pinyin;
        }

        public String getQrcode() {
            return qrcode;
        }

        public void setQrcode(String qrcode) {
            this.qrcode = qrcode;
        }

        public String getRecordId() {
            return recordId;
        }

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        public String getRelation() {
            return relation;
        }

        public String getRole() {
            return role;
        }

        public String getRoleType() {
            return roleType;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStudentNo() {
            return studentNo;
        }

        public void setStudentNo(String studentNo) {
            this.studentNo = studentNo;
        }

        public String getStudentNumber() {
            return studentNumber;
        }

        public void setSyncState(int syncState) {
            this.syncState = syncState;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserType() {
            return userType;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public void setWorkHours(int workHours) {
            this.workHours = workHours;
        }

        /** Copies the set fields into values under their column names. */
        public void setLastTime(String lastTime) {
            this.lastTime = lastTime;
        }

        public void setBirth(String birth) {
            this.birth = birth;
        }

        public void setIdCard(String idCard) {
            this.idCard = idCard;
        }

        public void setCJson(String cJson) {
            this.cJson = cJson;
        }

        public void setUJson(String uJson) {
            this.uJson = uJson;
        }

        public void fillValues(ContentValues values) {
            if (recordId != null) values.put("rId", recordId);
            if (personId != null) values.put("pId", personId);
            if (groupNo != null) values.put("gNo", groupNo);
            if (userId != null) values.put("userId", userId);
            if (status != null) values.put("status", status);
            if (name != null) values.put("name", name);
            if (avatar != null) values.put("avatar", avatar);
            if (type != null) values.put("type", type);
            if (userType != null) values.put("userType", userType);
            if (memberType != null) values.put("userType", memberType);
            if (birth != null) values.put("birth", birth);
            if (birthday != null) values.put("birth", birthday);
            if (parentId != null) values.put("parentId", parentId);
            if (mobile != null) values.put("mobile", mobile);
            if (mobileNum != null) values.put("mobile", mobileNum);
            if (studentNo != null) values.put("studentNo", studentNo);
            if (studentNumber != null) values.put("studentNo", studentNumber);
            values.put("age", age);
            values.put("sex", sex);
            values.put("isStay", isStay);
            if (job != null) values.put("job", job);
            values.put("heH", healthFlag);
            values.put("wh", workHours);
            if (pinyin != null) values.put("py", pinyin);
            if (cJson != null) values.put("cJson", cJson);
            if (iTeacher != null) values.put("iHteacher", iTeacher);
            if (qrcode != null) values.put("qrcode", qrcode);
            values.put("openAccount", openAccount);
            if (lastTime != null) values.put("lTime", lastTime);
            if (idCard != null) values.put("idCard", idCard);
            if (uJson != null) values.put("uJson", uJson);
            if (createTime != null) values.put("cTime", createTime);
        }

        public static GroupMember from(Cursor c) {
            GroupMember v = new GroupMember();
            v.recordId = str(c, "rId");
            v.personId = str(c, "pId");
            v.groupNo = str(c, "gNo");
            v.userId = str(c, "userId");
            v.status = str(c, "status");
            v.name = str(c, "name");
            v.avatar = str(c, "avatar");
            v.type = str(c, "type");
            v.role = str(c, "type");
            v.userType = str(c, "userType");
            v.memberType = str(c, "userType");
            v.birth = str(c, "birth");
            v.birthday = str(c, "birth");
            v.parentId = str(c, "parentId");
            v.mobile = str(c, "mobile");
            v.mobileNum = str(c, "mobile");
            v.studentNo = str(c, "studentNo");
            v.studentNumber = str(c, "studentNo");
            v.age = intv(c, "age");
            v.sex = intv(c, "sex");
            v.isStay = intv(c, "isStay");
            v.job = str(c, "job");
            v.healthFlag = intv(c, "heH");
            v.workHours = intv(c, "wh");
            v.pinyin = str(c, "py");
            v.cJson = str(c, "cJson");
            v.iTeacher = str(c, "iHteacher");
            v.qrcode = str(c, "qrcode");
            v.openAccount = intv(c, "openAccount");
            v.createTime = str(c, "cTime");
            return v;
        }


        static final String SEL = "gNo=? AND pId=? AND userId=?";

        static ArrayList<GroupMember> list(Context context, String selection, String[] selectionArgs) {
            return all(context, ClassTreeContract.GrUris.contentUri, selection, selectionArgs, "_id", GroupMember::from);
        }

        /** The newest relation of the person in the group as stored for userId. */
        public static GroupMember findLatestMember(Context context, String groupNo, String personId, String userId) {
            return first(context, ClassTreeContract.GrUris.contentUri, SEL, args(groupNo, personId, userId), "_id DESC", GroupMember::from);
        }

        public static GroupMember query(Context context, String groupNo, String personId, String userId) {
            return findLatestMember(context, groupNo, personId, userId);
        }

        public static GroupMember queryMember(Context context, String groupNo, String personId, String userId) {
            return findLatestMember(context, groupNo, personId, userId);
        }

        public static String getLatestName(Context context, String groupNo, String personId, String userId) {
            GroupMember m = findLatestMember(context, groupNo, personId, userId);
            return m != null ? m.getName() : null;
        }

        /** Relation type: "1" manager, "2" admin. */
        public static String getLatestType(Context context, String groupNo, String personId, String userId) {
            GroupMember m = findLatestMember(context, groupNo, personId, userId);
            return m != null ? m.getType() : null;
        }

        public static String getMemberRole(Context context, String groupNo, String personId, String userId) {
            return getLatestType(context, groupNo, personId, userId);
        }

        public static String getUserRole(Context context, String groupNo, String personId, String userId) {
            return getLatestType(context, groupNo, personId, userId);
        }

        public static String getLatestUserType(Context context, String groupNo, String personId, String userId) {
            GroupMember m = findLatestMember(context, groupNo, personId, userId);
            return m != null ? m.getUserType() : null;
        }

        public static String getUserType(Context context, String groupNo, String personId, String userId) {
            return getLatestUserType(context, groupNo, personId, userId);
        }

        public static String queryUserType(Context context, String groupNo, String personId, String userId) {
            return getLatestUserType(context, groupNo, personId, userId);
        }

        /** The person's relations in the group joined by ",": the identities (user types) held. */
        public static String queryIdentity(Context context, String groupNo, String personId, String userId) {
            ArrayList<String> types = strings(context, ClassTreeContract.GrUris.contentUri, "userType", SEL, args(groupNo, personId, userId), null);
            StringBuilder sb = new StringBuilder();
            for (String t : types) {
                if (t != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(t);
                }
            }
            return sb.length() > 0 ? sb.toString() : null;
        }

        public static boolean isManager(Context context, String groupNo, String personId, String userId) {
            return exists(context, ClassTreeContract.GrUris.contentUri, SEL + " AND type IN (?,?)", args(groupNo, personId, userId, "1", "2"));
        }

        public static boolean canManage(Context context, String groupNo, String personId, String userId) {
            return isManager(context, groupNo, personId, userId);
        }

        public static boolean hasPermission(Context context, String groupNo, String personId, String userId) {
            return isManager(context, groupNo, personId, userId);
        }

        public static boolean isAppManager(Context context, String groupNo, String personId, String userId) {
            return isManager(context, groupNo, personId, userId);
        }

        public static boolean isAdmin(Context context, String groupNo, String personId, String userId) {
            return exists(context, ClassTreeContract.GrUris.contentUri, SEL + " AND type=?", args(groupNo, personId, userId, "1"));
        }

        public static boolean isSubscribed(Context context, String groupNo, String personId, String userId) {
            return exists(context, ClassTreeContract.GrUris.contentUri, SEL, args(groupNo, personId, userId));
        }

        public static boolean hasMember(Context context, String userId, String personId, String ownerId) {
            return exists(context, ClassTreeContract.GrUris.contentUri, "pId=? AND userId=?", args(personId, ownerId));
        }

        /** Whether the person is a teacher (user type "1") in any group stored for userId. */
        public static boolean isTeacher(Context context, String personId, String userId) {
            return exists(context, ClassTreeContract.GrUris.contentUri, "pId=? AND userId=? AND userType=?", args(personId, userId, "1"));
        }

        public static boolean hasTeacherMember(Context context, String personId, String userId) {
            return isTeacher(context, personId, userId);
        }

        /** Whether the user belongs to a group that is not deleted. */
        public static boolean hasActiveGroup(Context context, String userId) {
            return exists(context, ClassTreeContract.GrUris.contentUri, "pId=? AND userId=? AND (status IS NULL OR status!='d')", args(userId, userId));
        }

        public static boolean hasSingleGroup(Context context, String userId) {
            return readFirstInt(context.getContentResolver().query(ClassTreeContract.GrUris.contentUri, new String[]{"COUNT(DISTINCT gNo)"},
                    "pId=? AND userId=? AND (status IS NULL OR status!='d')", args(userId, userId), null)) == 1;
        }

        /** The rId of the person's newest relation in the group. */
        public static String queryId(Context context, String groupNo, String personId, String userId) {
            GroupMember m = findLatestMember(context, groupNo, personId, userId);
            return m != null ? m.getRecordId() : null;
        }

        public static ArrayList<GroupMember> listByGroupUser(Context context, String groupNo, String userId) {
            return list(context, "gNo=? AND pId=? AND userId=?", args(groupNo, userId, userId));
        }

        public static ArrayList<GroupMember> queryMembers(Context context, String groupNo, String userId) {
            return list(context, "gNo=? AND userId=? AND (status IS NULL OR status!='d')", args(groupNo, userId));
        }

        /** The group's members other than the person. */
        public static ArrayList<GroupMember> listOtherMembers(Context context, String groupNo, String personId, String userId) {
            return list(context, "gNo=? AND pId!=? AND userId=?", args(groupNo, personId, userId));
        }

        /** Members of the group whose parentId is the given one. */
        public static ArrayList<GroupMember> listByParentGroup(Context context, String groupNo, String parentId, String userId) {
            return list(context, "gNo=? AND parentId=? AND userId=?", args(groupNo, parentId, userId));
        }

        public static ArrayList<GroupMember> listByParentAndType(Context context, String groupNo, String userId, String userType, String parentId) {
            return list(context, "gNo=? AND userId=? AND userType=? AND parentId=?", args(groupNo, userId, userType, parentId));
        }

        public static ArrayList<String> listMemberGroupNos(Context context, String userId) {
            return strings(context, ClassTreeContract.GrUris.contentUri, "DISTINCT gNo", "pId=? AND userId=?", args(userId, userId), null);
        }

        /** The rIds among the given ones that are stored for the user. */
        public static ArrayList<String> getGroupMemberIds(Context context, String[] ids, String userId) {
            return strings(context, ClassTreeContract.GrUris.contentUri, "rId", in("rId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

    }

    public static class Attachment {
        private Integer width;
        private Integer height;

        private String attachId;
        private String attachmentId;
        private long createTime;
        private String description;
        private int downloadCount;
        private Long downloadRate;
        private String downloadTag;
        private long duration;
        private String extension;
        private String extra;
        private String extraType;
        private String fileId;
        private String fileName;
        private long fileSize;
        private String groupId;
        private long id;
        private long length;
        private String localPath;
        private int localStatus;
        private String localUri;
        private String mediaId;
        private String mediaJson;
        private String mediaType;
        private String messageId;
        private String mimeType;
        private long modifyTime;
        private String msgId;
        private String name;
        private Long ownerId;
        private Object payload;
        private long playPosition;
        private Long playTime;
        private int position;
        private long rTime;
        private Long recordId;
        private String remark;
        private String remotePath;
        private String remoteUri;
        private String remoteUri2;
        private String remoteUrl;
        private long rowId;
        private String size;
        private Integer status;
        private int subType;
        private String thumbnail;
        private String type;
        private long updateTime;
        private String url;
        private String userId;
        private long writeTime;

        public int getWidth() {
            return width == null ? 0 : width.intValue();
        }

        public int getHeight() {
            return height == null ? 0 : height.intValue();
        }

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }

        public void setAttachmentId(String attachmentId) {
            this.attachmentId = attachmentId;
        }

        public void setCreateTime(int createTime) {
            this.createTime = createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getDownloadCount() {
            return downloadCount;
        }

        public void setDownloadCount(int downloadCount) {
            this.downloadCount = downloadCount;
        }

        public Long getDownloadRate() {
            return downloadRate;
        }

        public void setDownloadRate(Long downloadRate) {
            this.downloadRate = downloadRate;
        }

        public void setDownloadRate(long downloadRate) {
            this.downloadRate = downloadRate;
        }

        public String getDownloadTag() {
            return downloadTag;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(Long duration) {
            this.duration = duration != null ? duration : 0;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getExtension() {
            return extension;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getExtraType() {
            return extraType;
        }

        public void setExtraType(String extraType) {
            this.extraType = extraType;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public long getId() {
            return id;
        }

        public void setId(String id) {
            this.id = parseLong(id);
        }

        public long getLength() {
            return length;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public int getLocalStatus() {
            return localStatus;
        }

        public void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public String getLocalUri() {
            return localUri;
        }

        public void setLocalUri(String localUri) {
            this.localUri = localUri;
        }

        public String getMediaId() {
            return mediaId;
        }

        public String getMediaJson() {
            return mediaJson;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setModifyTime(int modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOwnerId(Long ownerId) {
            this.ownerId = ownerId;
        }

        public void setOwnerId(long ownerId) {
            this.ownerId = ownerId;
        }

        public Object getPayload() {
            return payload;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        public long getPlayPosition() {
            return playPosition;
        }

        public Long getPlayTime() {
            return playTime;
        }

        public int getPosition() {
            return position;
        }

        public void setRTime(long rTime) {
            this.rTime = rTime;
        }

        public void setRecordId(Long recordId) {
            this.recordId = recordId;
        }

        public void setRecordId(long recordId) {
            this.recordId = recordId;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getRemotePath() {
            return remotePath;
        }

        public String getRemoteUri() {
            return remoteUri;
        }

        public void setRemoteUri(String remoteUri) {
            this.remoteUri = remoteUri;
        }

        public String getRemoteUri2() {
            return remoteUri2;
        }

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public void setRowId(long rowId) {
            this.rowId = rowId;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setSize(int size) {
            this.size = String.valueOf(size);
        }

        public void setSize(long size) {
            this.size = String.valueOf(size);
        }

        public Integer getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = parseInt(status);
        }

        public int getSubType() {
            return subType;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public String getUrl() {
            return url;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public long getWriteTime() {
            return writeTime;
        }

        public void setWriteTime(Long writeTime) {
            this.writeTime = writeTime != null ? writeTime : 0;
        }

        public void setWriteTime(long writeTime) {
            this.writeTime = writeTime;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (playTime != null) values.put("wTime", playTime);
            if (userId != null) values.put("userId", userId);
            if (attachId != null) values.put("aId", attachId);
            if (attachmentId != null) values.put("aId", attachmentId);
            if (msgId != null) values.put("msgId", msgId);
            if (messageId != null) values.put("msgId", messageId);
            if (type != null) values.put("type", type);
            if (mediaType != null) values.put("type", mediaType);
            values.put("cTime", createTime);
            if (localUri != null) values.put("lUri", localUri);
            if (localPath != null) values.put("lUri", localPath);
            if (remoteUri != null) values.put("rUri", remoteUri);
            if (remotePath != null) values.put("rUri", remotePath);
            if (url != null) values.put("rUri", url);
            if (remoteUrl != null) values.put("rUri", remoteUrl);
            if (name != null) values.put("name", name);
            if (fileName != null) values.put("name", fileName);
            if (size != null) values.put("size", size);
            if (status != null) values.put("status", status);
            values.put("ls", localStatus);
            values.put("dr", duration);
            values.put("mTime", modifyTime);
            values.put("mTime", updateTime);
            if (remark != null) values.put("rm", remark);
            if (extra != null) values.put("ex", extra);
            values.put("wTime", writeTime);
            values.put("wTime", playPosition);
            if (description != null) values.put("desc", description);
            values.put("dlc", downloadCount);
            if (extraType != null) values.put("ex_tp", extraType);
        }

        public static Attachment from(Cursor c) {
            Attachment v = new Attachment();
            v.playTime = longv(c, "wTime");
            v.id = longv(c, "_id");
            v.rowId = longv(c, "_id");
            v.userId = str(c, "userId");
            v.attachId = str(c, "aId");
            v.attachmentId = str(c, "aId");
            v.msgId = str(c, "msgId");
            v.messageId = str(c, "msgId");
            v.type = str(c, "type");
            v.mediaType = str(c, "type");
            v.createTime = longv(c, "cTime");
            v.localUri = str(c, "lUri");
            v.localPath = str(c, "lUri");
            v.remoteUri = str(c, "rUri");
            v.remotePath = str(c, "rUri");
            v.url = str(c, "rUri");
            v.remoteUrl = str(c, "rUri");
            v.name = str(c, "name");
            v.fileName = str(c, "name");
            v.size = str(c, "size");
            v.status = intv(c, "status");
            v.localStatus = intv(c, "ls");
            v.duration = longv(c, "dr");
            v.downloadRate = v.duration;
            v.modifyTime = longv(c, "mTime");
            v.updateTime = longv(c, "mTime");
            v.remark = str(c, "rm");
            v.extra = str(c, "ex");
            v.writeTime = longv(c, "wTime");
            v.playPosition = longv(c, "wTime");
            v.description = str(c, "desc");
            v.downloadCount = intv(c, "dlc");
            v.extraType = str(c, "ex_tp");
            return v;
        }


        static final String BY_AID = "aId=? AND userId=?";

        public static ArrayList<Attachment> queryByMsgId(Context context, Uri uri, String msgId, String userId) {
            return all(context, uri, "msgId=? AND userId=?", args(msgId, userId), "_id", Attachment::from);
        }

        public static Attachment queryByAId(Context context, Uri uri, String aId, String userId) {
            return first(context, uri, BY_AID, args(aId, userId), null, Attachment::from);
        }

        public static Attachment query(Context context, Uri uri, String aId, String userId) {
            return queryByAId(context, uri, aId, userId);
        }

        /** The aIds among the given ones that are stored for the user. */
        public static ArrayList<String> queryAttachIds(Context context, Uri uri, String[] aIds, String userId) {
            return strings(context, uri, "aId", in("aId", aIds.length) + " AND userId=?", concat(aIds, userId), null);
        }

        public static ArrayList<String> queryExistingIds(Context context, Uri uri, String[] aIds, String userId) {
            return queryAttachIds(context, uri, aIds, userId);
        }

        /** Local paths of the IM attachments of one message. */
        public static ArrayList<String> queryLocalUris(Context context, String userId, String msgId) {
            return strings(context, ClassTreeContract.AttaUris.iattaUri, "lUri", "userId=? AND msgId=? AND lUri IS NOT NULL",
                    args(userId, msgId), null);
        }

        /** Local paths of the user's attachments of one type. */
        public static ArrayList<String> queryLocalUrisByType(Context context, String sessionId, String userId, String type) {
            return strings(context, ClassTreeContract.AttaUris.iattaUri, "lUri",
                    "msgId IN (SELECT msgId FROM IMMsg WHERE cId=? AND userId=?) AND type=? AND lUri IS NOT NULL",
                    args(sessionId, userId, type), null);
        }

        /** The message's attachments that have a local file. */
        public static ArrayList<Attachment> queryLocalUrisByType(Context context, Uri uri, String msgId, String userId) {
            return all(context, uri, "msgId=? AND userId=? AND lUri IS NOT NULL", args(msgId, userId), "_id", Attachment::from);
        }

        /** Attachments of the message whose upload has not finished (local status other than 100). */
        public static ArrayList<Attachment> queryUnfinished(Context context, Uri uri, String msgId, String userId) {
            return all(context, uri, "msgId=? AND userId=? AND (ls IS NULL OR ls!=?)", args(msgId, userId, "100"),
                    "_id", Attachment::from);
        }

        public static int updateStatusById(Context context, Uri uri, long id, int status) {
            return update(context, uri, values("ls", status), "_id=?", args(String.valueOf(id)));
        }

        /** Marks the rows of an interrupted upload task as failed (-1). */
        public static int markInterrupted(Context context, Uri uri, long localId) {
            return update(context, uri, values("status", "-1"), "_id=? AND status!=?", args(String.valueOf(localId), "100"));
        }

        public static int updateByLocalUri(Context context, Uri uri, String localUri, ContentValues values,
                                           String msgId, String userId) {
            return update(context, uri, values, "lUri=? AND msgId=? AND userId=?", args(localUri, msgId, userId));
        }

        public static int updateStatusByAId(Context context, Uri uri, String aId, String userId, int localStatus, int status) {
            ContentValues v = new ContentValues();
            v.put("ls", localStatus);
            v.put("status", String.valueOf(status));
            return update(context, uri, v, BY_AID, args(aId, userId));
        }

        public static int resetStatusByAId(Context context, Uri uri, String aId, String userId, int localStatus) {
            ContentValues v = new ContentValues();
            v.put("ls", localStatus);
            v.putNull("lUri");
            return update(context, uri, v, BY_AID, args(aId, userId));
        }

        public static int updateLocalUriAndStatus(Context context, Uri uri, String aId, String userId, String localUri, int localStatus) {
            ContentValues v = new ContentValues();
            v.put("lUri", localUri);
            v.put("ls", localStatus);
            return update(context, uri, v, BY_AID, args(aId, userId));
        }

        public static int savePlayPosition(Context context, Uri uri, String aId, String userId, long position) {
            return update(context, uri, values("wTime", position), BY_AID, args(aId, userId));
        }

    }

    public static class GroupApp implements com.chad.library.adapter.base.entity.MultiItemEntity {

        private String accessFlag;
        private String appCategoryName;
        private Integer appCategorySort;
        private String appName;
        private String appTitle;
        private String appType;
        private String category;
        public String createTime;
        private int displayMode;
        private int forward;
        private String groupNumber;
        private String hideClient;
        private String iconUrl;
        private String info;
        private int isAdmin;
        public int itemType = 1; // an icon row; headers are made with 0 (ToolsMenuNavigator.createItem)
        private String logo;
        private String msgIconNormal;
        private String msgIconPressed;
        private String name;
        private String newIconNormal;
        private String newIconPressed;
        private String noOp;
        private String recommend;
        private String relationId;
        private String reportUrl;
        private int sort;
        private String status;
        private String type;
        private String url;
        private String userId;
        public int count;
        public String des;
        public String isShowInAbout;
        public String parseDes;

        public String getAccessFlag() {
            return accessFlag;
        }

        public String getAppCategoryName() {
            return appCategoryName;
        }

        public void setAppCategoryName(String appCategoryName) {
            this.appCategoryName = appCategoryName;
        }

        public Integer getAppCategorySort() {
            return appCategorySort;
        }

        public void setAppCategorySort(int appCategorySort) {
            this.appCategorySort = appCategorySort;
        }

        public String getAppName() {
            return appName != null ? appName : name;
        }

        public String getAppTitle() {
            return appTitle;
        }

        public String getAppType() {
            return appType != null ? appType : type;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String lastModifyTime;

        public void setLastModifyTime(String lastModifyTime) {
            this.lastModifyTime = lastModifyTime;
        }

        public int getDisplayMode() {
            return displayMode;
        }

        public void setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
        }

        public void setForward(int forward) {
            this.forward = forward;
        }

        /** How a web app opens: ENABLED goes to the publish screen, anything else to its action. */
        public int getOpenType() {
            return forward;
        }

        /** An app with a page address is a web app. */
        public boolean isWebApp() {
            return url != null && url.length() > 0;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public void setHideClient(String hideClient) {
            this.hideClient = hideClient;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public int getIsAdmin() {
            return isAdmin;
        }

        public void setIsAdmin(int isAdmin) {
            this.isAdmin = isAdmin;
        }

        public int getItemType() {
            return itemType;
        }

        public String getLogo() {
            return logo;
        }

        public String getMsgIconNormal() {
            return msgIconNormal;
        }

        public void setMsgIconNormal(String msgIconNormal) {
            this.msgIconNormal = msgIconNormal;
        }

        public String getMsgIconPressed() {
            return msgIconPressed;
        }

        public void setMsgIconPressed(String msgIconPressed) {
            this.msgIconPressed = msgIconPressed;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNewIconNormal(String newIconNormal) {
            this.newIconNormal = newIconNormal;
        }

        public void setNewIconPressed(String newIconPressed) {
            this.newIconPressed = newIconPressed;
        }

        public void setNoOp(String noOp) {
            this.noOp = noOp;
        }

        public void setRecommend(String recommend) {
            this.recommend = recommend;
        }

        public void setRelationId(String relationId) {
            this.relationId = relationId;
        }

        public String getRelationId() {
            return relationId;
        }

        private long id;

        public long getId() {
            return id;
        }

        public String getReportUrl() {
            return reportUrl;
        }

        public void setReportUrl(String reportUrl) {
            this.reportUrl = reportUrl;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /** The page the app opens. */
        public String getAction() {
            return url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (relationId != null) values.put("aId", relationId);
            if (groupNumber != null) values.put("gId", groupNumber);
            if (userId != null) values.put("userId", userId);
            values.put("sort", sort);
            if (status != null) values.put("status", status);
            values.put("dm", displayMode);
            if (hideClient != null) values.put("hc", hideClient);
            if (type != null) values.put("type", type);
            if (appType != null) values.put("type", appType);
            if (name != null) values.put("name", name);
            if (appName != null) values.put("name", appName);
            if (createTime != null) values.put("ct", createTime);
            if (lastModifyTime != null) values.put("lt", lastModifyTime);
            if (logo != null) values.put("logo", logo);
            if (iconUrl != null) values.put("logo", iconUrl);
            if (newIconNormal != null) values.put("npIc", newIconNormal);
            if (msgIconNormal != null) values.put("mnIc", msgIconNormal);
            if (msgIconPressed != null) values.put("mpIc", msgIconPressed);
            if (recommend != null) values.put("rcm", recommend);
            values.put("iAd", isAdmin);
            values.put("count", count);
        }

        public static GroupApp from(Cursor c) {
            GroupApp v = new GroupApp();
            v.relationId = str(c, "aId");
            v.groupNumber = str(c, "gId");
            v.userId = str(c, "userId");
            v.sort = intv(c, "sort");
            v.status = str(c, "status");
            v.displayMode = intv(c, "dm");
            v.hideClient = str(c, "hc");
            v.type = str(c, "type");
            v.appType = str(c, "type");
            v.name = str(c, "name");
            v.appName = str(c, "name");
            v.createTime = str(c, "ct");
            v.lastModifyTime = str(c, "lt");
            v.logo = str(c, "logo");
            v.iconUrl = str(c, "logo");
            v.newIconNormal = str(c, "npIc");
            v.msgIconNormal = str(c, "mnIc");
            v.msgIconPressed = str(c, "mpIc");
            v.recommend = str(c, "rcm");
            v.isAdmin = intv(c, "iAd");
            v.count = intv(c, "count");
            return v;
        }


        static final String SEL = "gId=? AND type=? AND userId=?";

        public static GroupApp findByGroupAndType(Context context, String groupNumber, String type, String userId) {
            return first(context, ClassTreeContract.GarUris.garUri, SEL, args(groupNumber, type, userId), null, GroupApp::from);
        }

        public static GroupApp find(Context context, String groupNumber, String type, String userId) {
            return findByGroupAndType(context, groupNumber, type, userId);
        }

        public static boolean existsByGroupAndType(Context context, String groupNumber, String type, String userId) {
            return exists(context, ClassTreeContract.GarUris.garUri, SEL, args(groupNumber, type, userId));
        }

        public static boolean hasApp(Context context, String groupNumber, String type, String userId) {
            return existsByGroupAndType(context, groupNumber, type, userId);
        }

        public static boolean existsByTypeAndUser(Context context, String type, String userId) {
            return exists(context, ClassTreeContract.GarUris.garUri, "type=? AND userId=?", args(type, userId));
        }

        /** Whether the app of that type is in the group with the given status ("1": shown). */
        public static boolean existsVisibleApp(Context context, String groupNumber, String type, String userId, String status) {
            return exists(context, ClassTreeContract.GarUris.garUri, SEL + " AND status=?", args(groupNumber, type, userId, status));
        }

        public static boolean isEnabled(Context context, String groupNumber, String type, String userId, String status) {
            return existsVisibleApp(context, groupNumber, type, userId, status);
        }

        public static boolean existsVisibleAppByGroups(Context context, String groupNumber, String[] types, String userId, String status) {
            return exists(context, ClassTreeContract.GarUris.garUri, "gId=? AND " + in("type", types.length) + " AND userId=? AND status=?",
                    concat(concat(new String[]{groupNumber}, types), userId, status));
        }

        public static boolean hasOpenedApps(Context context, String groupNumber, String[] types, String userId, String status) {
            return existsVisibleAppByGroups(context, groupNumber, types, userId, status);
        }

        public static boolean isAppOpened(Context context, String groupNumber, String[] types, String userId, String status) {
            return existsVisibleAppByGroups(context, groupNumber, types, userId, status);
        }

        /** One column (such as "rcm") of the group's app of that type. */
        public static String getConfig(Context context, String column, String groupNumber, String type, String userId) {
            return firstString(context, ClassTreeContract.GarUris.garUri, column, SEL, args(groupNumber, type, userId), null);
        }

        /** The user's apps of every group. */
        public static ArrayList<GroupApp> queryGroupApps(Context context, String userId) {
            return all(context, ClassTreeContract.GarUris.garUri, "userId=?", args(userId), "sort", GroupApp::from);
        }

        /** The aIds among the given ones that are stored for the user. */
        public static ArrayList<String> getAppIds(Context context, String[] ids, String userId) {
            return strings(context, ClassTreeContract.GarUris.garUri, "aId", in("aId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

    }

    public static class MessageExt {

        private String cId;
        private String cTime;
        public String ex;
        private long id;
        public String key;
        private String lTime;
        public String mId;
        private String mt;
        private String obj;
        public String status;
        private String userId;
        private String value;
        public String mT;

        public String getCId() {
            return cId;
        }

        public void setCId(String cId) {
            this.cId = cId;
        }

        public void setCTime(String cTime) {
            this.cTime = cTime;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setLTime(String lTime) {
            this.lTime = lTime;
        }

        public String getMId() {
            return mId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public String getMT() {
            return mt;
        }

        public void setMT(String mt) {
            this.mt = mt;
        }

        public String getObj() {
            return obj;
        }

        public void setObj(String obj) {
            this.obj = obj;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getValue() {
            return value;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (mId != null) values.put("mId", mId);
            if (mt != null) values.put("mT", mt);
            if (ex != null) values.put("ex", ex);
            if (cId != null) values.put("cId", cId);
            if (status != null) values.put("status", status);
            if (key != null) values.put("key", key);
            if (obj != null) values.put("obj", obj);
            if (value != null) values.put("obj", value);
            if (cTime != null) values.put("cTime", cTime);
            if (lTime != null) values.put("lTime", lTime);
            if (userId != null) values.put("userId", userId);
        }

        public static MessageExt from(Cursor c) {
            MessageExt v = new MessageExt();
            v.id = longv(c, "_id");
            v.mId = str(c, "mId");
            v.mt = str(c, "mT");
            v.ex = str(c, "ex");
            v.cId = str(c, "cId");
            v.status = str(c, "status");
            v.key = str(c, "key");
            v.obj = str(c, "obj");
            v.value = str(c, "obj");
            v.cTime = str(c, "cTime");
            v.lTime = str(c, "lTime");
            v.userId = str(c, "userId");
            return v;
        }


        static ArrayList<MessageExt> list(Context context, String selection, String[] selectionArgs) {
            return all(context, ClassTreeContract.MdUris.contentUri, selection, selectionArgs, "_id DESC", MessageExt::from);
        }

        static MessageExt one(Context context, String selection, String[] selectionArgs) {
            return first(context, ClassTreeContract.MdUris.contentUri, selection, selectionArgs, "_id DESC", MessageExt::from);
        }

        static String value(Context context, String selection, String[] selectionArgs) {
            return firstString(context, ClassTreeContract.MdUris.contentUri, "obj", selection, selectionArgs, "_id DESC");
        }

        public static MessageExt findByType(Context context, String key, String userId) {
            return one(context, "key=? AND userId=?", args(key, userId));
        }

        /** The setting of that key for the group (ex holds the group number). */
        public static MessageExt findByTypeAndEx(Context context, String ex, String key, String userId) {
            return one(context, "ex=? AND key=? AND userId=?", args(ex, key, userId));
        }

        public static MessageExt findLatestByTypeAndEx(Context context, String ex, String key, String userId) {
            return findByTypeAndEx(context, ex, key, userId);
        }

        public static MessageExt queryByKey(Context context, String ex, String key, String userId) {
            return findByTypeAndEx(context, ex, key, userId);
        }

        public static MessageExt findByTypeUserCid(Context context, String key, String userId, String cId) {
            return one(context, "key=? AND userId=? AND cId=?", args(key, userId, cId));
        }

        public static ArrayList<MessageExt> queryByCidTypeEx(Context context, String userId, String key, String cId, String ex) {
            return list(context, "userId=? AND mT=? AND cId=? AND ex=?", args(userId, key, cId, ex));
        }

        public static ArrayList<MessageExt> query(Context context, String userId, String key, String cId, String ex) {
            return queryByCidTypeEx(context, userId, key, cId, ex);
        }

        public static MessageExt query(Context context, String key, String userId) {
            return findByType(context, key, userId);
        }

        public static ArrayList<MessageExt> query(Context context, String ex, String[] keys, String userId) {
            return queryByArgs(context, ex, keys, userId);
        }

        public static ArrayList<MessageExt> queryByArgs(Context context, String ex, String[] keys, String userId) {
            return list(context, "ex=? AND " + in("key", keys.length) + " AND userId=?", concat(concat(new String[]{ex}, keys), userId));
        }

        public static ArrayList<MessageExt> queryByKeys(Context context, String ex, String[] keys, String userId) {
            return queryByArgs(context, ex, keys, userId);
        }

        public static String getValueByType(Context context, String userId, String key) {
            return value(context, "userId=? AND key=?", args(userId, key));
        }

        public static String getValueByTypeAndEx(Context context, String userId, String key, String ex) {
            return value(context, "userId=? AND key=? AND ex=?", args(userId, key, ex));
        }

        public static String getValue(Context context, String userId, String key, String ex) {
            return getValueByTypeAndEx(context, userId, key, ex);
        }

        public static String queryValue(Context context, String userId, String key, String ex) {
            return getValueByTypeAndEx(context, userId, key, ex);
        }

        public static String getValueByCid(Context context, String userId, String key, String cId, String ex) {
            return value(context, "userId=? AND key=? AND cId=? AND ex=?", args(userId, key, cId, ex));
        }

        public static boolean hasRecord(Context context, String userId, String key, String obj) {
            return exists(context, ClassTreeContract.MdUris.contentUri, "userId=? AND key=? AND obj=?", args(userId, key, obj));
        }

        /** The groups (ex) where the user switched "m_disturb_on" on. */
        public static ArrayList<String> getDisturbOnIds(Context context, String userId) {
            return strings(context, ClassTreeContract.MdUris.contentUri, "ex", "userId=? AND key=? AND obj=?", args(userId, "m_disturb_on", "1"), null);
        }

        /** The mIds among the given ones that are stored for the user. */
        public static ArrayList<String> getMIds(Context context, String[] mIds, String userId) {
            return strings(context, ClassTreeContract.MdUris.contentUri, "mId", in("mId", mIds.length) + " AND userId=?", concat(mIds, userId), null);
        }

        /** Stores the metadata for the user, replacing the row with the same mId. */
        public static void save(Context context, MetaData meta, String userId) {
            MessageExt ext = new MessageExt();
            ext.setUserId(userId);
            ext.setMId(String.valueOf(meta.getId()));
            ext.setCId(String.valueOf(meta.getUserId()));
            ext.setKey(meta.getKey());
            ext.setObj(meta.getObj());
            ext.setMT(meta.getMetaType());
            ext.setEx(meta.getExtension());
            ContentValues values = new ContentValues();
            ext.fillValues(values);
            ContentResolver resolver = context.getContentResolver();
            if (resolver.update(ClassTreeContract.MdUris.contentUri, values, "mId=? AND userId=?", args(ext.mId, userId)) <= 0) {
                resolver.insert(ClassTreeContract.MdUris.contentUri, values);
            }
        }

    }

    public static class ContentRecord {
        private String source;
        private String attachmentState;
        private String description;
        private String rateType;
        private String scope;
        private String groupType;
        private String deadline;
        private String originalType;
        private String label;
        private String remindType;
        private String remindTime;
        private String signature;
        private String permission;
        private String beginDate;
        private String receiverGroupId;
        private String filterName;
        private String link;

        private String action;
        private String avatar;
        private long cTime;
        private String cardType;
        private String category;
        private String categoryId;
        private String categoryName;
        private String classState;
        private String clientId;
        private String code;
        private Integer collectCount;
        private int commentCount;
        private String commentFlag;
        private String commentOn;
        private String content;
        private String createTime;
        private String creatorName;
        private String displayName;
        private String endDate;
        private String evaluateState;
        private String extension;
        private String extensionType;
        private String extra;
        private String extraInfo;
        private String extraJson;
        private int favoriteCount;
        private String flag;
        private String fromClientId;
        private String fromUserAvatar;
        private String fromUserId;
        private String fromUserName;
        private String gno;
        private String groupId;
        private String groupIdAlias;
        private String groupName;
        private String groupNo;
        private String groupNumber;
        private String id;
        private Integer interface_;
        private String isComment;
        private String isPrivate;
        private String json;
        private String level;
        private int likeCount;
        private String localId;
        private String mainDisplay;
        private String messageId;
        private String messageType;
        private long modifyTime;
        private String msgId;
        private String msgJson;
        private String msgType;
        private String name;
        private String notify;
        private String notifyJson;
        private String notifyUserIds;
        private long orderValue;
        private String originalId;
        private String parentId;
        private String parentMsgId;
        private String parentType;
        private int praiseCount;
        private int priority;
        private String re;
        private Integer readCount;
        private Integer reviewCount;
        private Integer readed;
        private String recommend;
        private String refId;
        private String refIdAlias;
        private String relatedId;
        private String remark;
        private int replyCount;
        private long rowId;
        private String score;
        private String sendStatus;
        private int sequence;
        private Integer shareCount;
        private String sourceMsgId;
        private int state;
        private int status;
        private String style;
        private String subTitle;
        private String subType;
        private String summary;
        private int syncFlag;
        private String syncState;
        private String tagJson;
        private String tagging;
        private String tags;
        private String time;
        private String title;
        private String type;
        private Long updateTime;
        private String userId;
        private String userName;
        private int value;
        private int viewCount;

        public void setAction(String action) {
            this.action = action;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public long getCTime() {
            return cTime;
        }

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public void setCardType(String cardType) {
            this.cardType = cardType;
        }

        public String getCategory() {
            return category;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public String getClassState() {
            return classState;
        }

        public void setClassState(String classState) {
            this.classState = classState;
        }

        public String getCode() {
            return code;
        }

        public void setCollectCount(Integer collectCount) {
            this.collectCount = collectCount;
        }

        public void setCollectCount(int collectCount) {
            this.collectCount = collectCount;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public String getCommentFlag() {
            return commentFlag;
        }

        public String getCommentOn() {
            return commentOn;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = String.valueOf(createTime);
        }

        public String getCreatorName() {
            return creatorName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getEvaluateState() {
            return evaluateState;
        }

        public void setEvaluateState(String evaluateState) {
            this.evaluateState = evaluateState;
        }

        public String getExtension() {
            return extension;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getExtensionType() {
            return extensionType;
        }

        public void setExtensionType(String extensionType) {
            this.extensionType = extensionType;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public String getExtraJson() {
            return extraJson;
        }

        public void setFavoriteCount(int favoriteCount) {
            this.favoriteCount = favoriteCount;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public String getFromClientId() {
            return fromClientId;
        }

        public void setFromClientId(String fromClientId) {
            this.fromClientId = fromClientId;
        }

        public String getFromUserAvatar() {
            return fromUserAvatar;
        }

        public void setFromUserAvatar(String fromUserAvatar) {
            this.fromUserAvatar = fromUserAvatar;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public String getFromUserName() {
            return fromUserName;
        }

        public void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public void setGno(String gno) {
            this.gno = gno;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupIdAlias(String groupIdAlias) {
            this.groupIdAlias = groupIdAlias;
            this.groupId = groupIdAlias;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public String getId() {
            return id;
        }

        public void setInterface(Integer interface_) {
            this.interface_ = interface_;
        }

        public String getIsComment() {
            return isComment;
        }

        public void setIsComment(String isComment) {
            this.isComment = isComment;
        }

        public String getIsPrivate() {
            return isPrivate;
        }

        public void setIsPrivate(String isPrivate) {
            this.isPrivate = isPrivate;
        }

        public String getJson() {
            return json;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public int getLikeCount() {
            return likeCount;
        }

        public String getLocalId() {
            return localId;
        }

        public void setLocalId(String localId) {
            this.localId = localId;
        }

        public void setMainDisplay(String mainDisplay) {
            this.mainDisplay = mainDisplay;
        }

        public String getMediaKey() {
            return msgId;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getMessageType() {
            return messageType;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgJson() {
            return msgJson;
        }

        public void setMsgJson(String msgJson) {
            this.msgJson = msgJson;
        }

        public String getMsgType() {
            return msgType;
        }

        public void setMsgType(String msgType) {
            this.msgType = msgType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNotify() {
            return notify;
        }

        public void setNotify(String notify) {
            this.notify = notify;
        }

        public void setNotifyJson(String notifyJson) {
            this.notifyJson = notifyJson;
        }

        public String getNotifyUserIds() {
            return notifyUserIds;
        }

        public void setOrderValue(long orderValue) {
            this.orderValue = orderValue;
        }

        public void setOriginalId(String originalId) {
            this.originalId = originalId;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setParentMsgId(String parentMsgId) {
            this.parentMsgId = parentMsgId;
        }

        public void setParentType(String parentType) {
            this.parentType = parentType;
        }

        public void setPraiseCount(int praiseCount) {
            this.praiseCount = praiseCount;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getRe() {
            return re;
        }

        public void setRe(String re) {
            this.re = re;
        }

        public void setReadCount(Integer readCount) {
            this.readCount = readCount;
        }

        public void setReadCount(int readCount) {
            this.readCount = readCount;
        }

        public void setReviewCount(Integer reviewCount) {
            this.reviewCount = reviewCount;
        }

        public Integer getReaded() {
            return readed;
        }

        public void setReaded(Integer readed) {
            this.readed = readed;
        }

        public String getRecommend() {
            return recommend;
        }

        public void setRecommend(String recommend) {
            this.recommend = recommend;
        }

        public String getRefId() {
            return refId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setRefIdAlias(String refIdAlias) {
            this.refIdAlias = refIdAlias;
        }

        public void setRelatedId(String relatedId) {
            this.relatedId = relatedId;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setReplyCount(int replyCount) {
            this.replyCount = replyCount;
        }

        public long getRowId() {
            return rowId;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public void setSendStatus(String sendStatus) {
            this.sendStatus = sendStatus;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        public void setShareCount(Integer shareCount) {
            this.shareCount = shareCount;
        }

        public void setShareCount(int shareCount) {
            this.shareCount = shareCount;
        }

        public String getSourceMsgId() {
            return sourceMsgId;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setStatus(String status) {
            this.status = parseInt(status);
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getStyle() {
            return style;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getSubType() {
            return subType;
        }

        public String getSummary() {
            return summary;
        }

        public void setSyncFlag(int syncFlag) {
            this.syncFlag = syncFlag;
        }

        public void setSyncState(String syncState) {
            this.syncState = syncState;
        }

        public void setTagJson(String tagJson) {
            this.tagJson = tagJson;
        }

        public void setTagging(String tagging) {
            this.tagging = tagging;
        }

        public String getTags() {
            return tags;
        }

        public String getTime() {
            return time;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Long getUpdateTime() {
            return updateTime;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public void setViewCount(int viewCount) {
            this.viewCount = viewCount;
        }

        public void setSenderId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public void setSenderName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setSubType(String subType) {
            this.subType = subType;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setAttachmentState(String attachmentState) {
            this.attachmentState = attachmentState;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setRateType(String rateType) {
            this.rateType = rateType;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public void setGroupType(String groupType) {
            this.groupType = groupType;
        }

        public void setDeadline(String deadline) {
            this.deadline = deadline;
        }

        public void setOriginalType(String originalType) {
            this.originalType = originalType;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setRemindType(String remindType) {
            this.remindType = remindType;
        }

        public void setRemindTime(String remindTime) {
            this.remindTime = remindTime;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }

        public void setBeginDate(String beginDate) {
            this.beginDate = beginDate;
        }

        public void setReceiverGroupId(String receiverGroupId) {
            this.receiverGroupId = receiverGroupId;
        }

        public void setFilterName(String filterName) {
            this.filterName = filterName;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (relatedId != null) values.put("smId", relatedId);
            if (id != null) values.put("msgId", id);
            if (msgId != null) values.put("msgId", msgId);
            if (messageId != null) values.put("msgId", messageId);
            if (parentId != null) values.put("pMsgId", parentId);
            if (groupNumber != null) values.put("gNo", groupNumber);
            if (groupId != null) values.put("groupId", groupId);
            if (type != null) values.put("type", type);
            if (msgType != null) values.put("type", msgType);
            if (createTime != null) values.put("cTime", createTime);
            if (time != null) values.put("cTime", time);
            if (updateTime != null) values.put("mTime", updateTime);
            values.put("ls", status);
            values.put("status", state);
            if (fromUserId != null) values.put("fuId", fromUserId);
            if (refId != null) values.put("refId", refId);
            if (fromUserName != null) values.put("fun", fromUserName);
            if (userName != null) values.put("fun", userName);
            if (creatorName != null) values.put("fun", creatorName);
            if (displayName != null) values.put("fun", displayName);
            if (fromUserAvatar != null) values.put("fua", fromUserAvatar);
            if (avatar != null) values.put("fua", avatar);
            if (fromClientId != null) values.put("fcId", fromClientId);
            if (content != null) values.put("content", content);
            if (title != null) values.put("title", title);
            if (name != null) values.put("fun", name);
            values.put("cc", commentCount);
            values.put("lc", likeCount);
            if (extension != null) values.put("ex", extension);
            if (extra != null) values.put("ex", extra);
            if (extraInfo != null) values.put("ex", extraInfo);
            if (extraJson != null) values.put("ex", extraJson);
            if (notifyUserIds != null) values.put("nuIds", notifyUserIds);
            if (tags != null) values.put("tags", tags);
            if (extensionType != null) values.put("et", extensionType);
            if (readed != null) values.put("readed", readed);
            if (categoryId != null) values.put("cId", categoryId);
            if (categoryName != null) values.put("cName", categoryName);
            if (category != null) values.put("cName", category);
            if (isComment != null) values.put("isc", isComment);
            if (commentFlag != null) values.put("isc", commentFlag);
            if (commentOn != null) values.put("isc", commentOn);
            if (isPrivate != null) values.put("isP", isPrivate);
            if (messageType != null) values.put("mType", messageType);
            if (subType != null) values.put("mType", subType);
            if (msgJson != null) values.put("mJson", msgJson);
            if (json != null) values.put("mJson", json);
            if (score != null) values.put("nScore", score);
            if (recommend != null) values.put("rcm", recommend);
            if (localId != null) values.put("clientId", localId);
            if (re != null) values.put("re", re);
            if (style != null) values.put("cardType", style);
            if (code != null) values.put("tag", code);
            values.put("cTime", cTime);
            if (gno != null) values.put("gNo", gno);
            if (sourceMsgId != null) values.put("smId", sourceMsgId);
            if (action != null) values.put("action", action);
            if (cardType != null) values.put("cardType", cardType);
            if (clientId != null) values.put("clientId", clientId);
            values.put("shc", favoriteCount);
            if (groupIdAlias != null) values.put("gNo", groupIdAlias);
            if (groupName != null) values.put("gName", groupName);
            if (groupNo != null) values.put("gNo", groupNo);
            if (interface_ != null) values.put("isInterface", interface_);
            if (level != null) values.put("lv", level);
            if (mainDisplay != null) values.put("mainDisplay", mainDisplay);
            if (notifyJson != null) values.put("nuIds", notifyJson);
            if (parentMsgId != null) values.put("pMsgId", parentMsgId);
            if (parentType != null) values.put("parentType", parentType);
            values.put("lc", praiseCount);
            if (readCount != null) values.put("rc", readCount);
            if (reviewCount != null) values.put("revC", reviewCount);
            if (refIdAlias != null) values.put("refId", refIdAlias);
            if (tagJson != null) values.put("tags", tagJson);
            if (tagging != null) values.put("tag", tagging);
            if (remark != null) values.put("re", remark);
            if (summary != null) values.put("title", summary);
            if (subTitle != null) values.put("tName", subTitle);
            if (classState != null) values.put("k1", classState);
            if (evaluateState != null) values.put("k2", evaluateState);
            if (userId != null) values.put("userId", userId);
        }

        public static ContentRecord from(Cursor c) {
            ContentRecord v = new ContentRecord();
            v.relatedId = str(c, "smId");
            v.rowId = longv(c, "_id");
            v.id = str(c, "msgId");
            v.msgId = str(c, "msgId");
            v.messageId = str(c, "msgId");
            v.parentId = str(c, "pMsgId");
            v.groupNumber = str(c, "gNo");
            v.groupId = str(c, "groupId");
            v.type = str(c, "type");
            v.msgType = str(c, "type");
            v.createTime = str(c, "cTime");
            v.time = str(c, "cTime");
            v.updateTime = longv(c, "mTime");
            v.status = intv(c, "ls");
            v.state = intv(c, "status");
            v.fromUserId = str(c, "fuId");
            v.refId = str(c, "refId");
            v.fromUserName = str(c, "fun");
            v.userName = str(c, "fun");
            v.creatorName = str(c, "fun");
            v.displayName = str(c, "fun");
            v.fromUserAvatar = str(c, "fua");
            v.avatar = str(c, "fua");
            v.fromClientId = str(c, "fcId");
            v.content = str(c, "content");
            v.title = str(c, "title");
            v.name = str(c, "fun");
            v.commentCount = intv(c, "cc");
            v.likeCount = intv(c, "lc");
            v.extension = str(c, "ex");
            v.extra = str(c, "ex");
            v.extraInfo = str(c, "ex");
            v.extraJson = str(c, "ex");
            v.notifyUserIds = str(c, "nuIds");
            v.tags = str(c, "tags");
            v.extensionType = str(c, "et");
            v.readed = intv(c, "readed");
            v.categoryId = str(c, "cId");
            v.categoryName = str(c, "cName");
            v.category = str(c, "cName");
            v.isComment = str(c, "isc");
            v.commentFlag = str(c, "isc");
            v.commentOn = str(c, "isc");
            v.isPrivate = str(c, "isP");
            v.messageType = str(c, "mType");
            v.subType = str(c, "mType");
            v.msgJson = str(c, "mJson");
            v.json = str(c, "mJson");
            v.score = str(c, "nScore");
            v.recommend = str(c, "rcm");
            v.localId = str(c, "clientId");
            v.re = str(c, "re");
            v.style = str(c, "cardType");
            v.code = str(c, "tag");
            v.cTime = longv(c, "cTime");
            v.gno = str(c, "gNo");
            v.sourceMsgId = str(c, "smId");
            v.action = str(c, "action");
            v.cardType = str(c, "cardType");
            v.clientId = str(c, "clientId");
            v.favoriteCount = intv(c, "shc");
            v.groupIdAlias = str(c, "gNo");
            v.groupName = str(c, "gName");
            v.groupNo = str(c, "gNo");
            v.interface_ = intv(c, "isInterface");
            v.level = str(c, "lv");
            v.mainDisplay = str(c, "mainDisplay");
            v.notifyJson = str(c, "nuIds");
            v.parentMsgId = str(c, "pMsgId");
            v.parentType = str(c, "parentType");
            v.praiseCount = intv(c, "lc");
            v.readCount = intv(c, "rc");
            v.refIdAlias = str(c, "refId");
            v.tagJson = str(c, "tags");
            v.tagging = str(c, "tag");
            v.remark = str(c, "re");
            v.summary = str(c, "title");
            v.subTitle = str(c, "tName");
            v.classState = str(c, "k1");
            v.evaluateState = str(c, "k2");
            v.userId = str(c, "userId");
            return v;
        }


        static final String SEL = "msgId=? AND userId=?";

        public void fillContentValues(ContentValues values) {
            fillValues(values);
        }

        public static ContentRecord query(Context context, Uri uri, String msgId, String userId) {
            return first(context, uri, SEL, args(msgId, userId), null, ContentRecord::from);
        }

        public static ContentRecord find(Context context, Uri uri, String msgId, String userId) {
            return query(context, uri, msgId, userId);
        }

        public static ContentRecord findByMsgId(Context context, Uri uri, String msgId, String userId) {
            return query(context, uri, msgId, userId);
        }

        public static ContentRecord findRecord(Context context, Uri uri, String msgId, String userId) {
            return query(context, uri, msgId, userId);
        }

        public static ContentRecord queryRecord(Context context, Uri uri, String msgId, String userId) {
            return query(context, uri, msgId, userId);
        }

        public static ContentRecord getRecord(Context context, Uri uri, String msgId, String userId) {
            return query(context, uri, msgId, userId);
        }

        public static ContentRecord load(Context context, Uri uri, String msgId, String userId) {
            return query(context, uri, msgId, userId);
        }

        public static ContentRecord findById(Context context, Uri uri, String msgId, String userId) {
            return query(context, uri, msgId, userId);
        }

        public static ContentRecord findByParentId(Context context, Uri uri, String parentId, String userId) {
            return first(context, uri, "pMsgId=? AND userId=?", args(parentId, userId), "cTime DESC", ContentRecord::from);
        }

        public static boolean exists(Context context, Uri uri, String msgId, String userId) {
            return ContentQueries.exists(context, uri, SEL, args(msgId, userId));
        }

        public static String getContent(Context context, Uri uri, String msgId, String userId) {
            return firstString(context, uri, "content", SEL, args(msgId, userId), null);
        }

        public static String queryTitle(Context context, Uri uri, String msgId, String userId) {
            return firstString(context, uri, "title", SEL, args(msgId, userId), null);
        }

        public static long queryCreateTime(Context context, Uri uri, String msgId, String userId) {
            return parseLong(firstString(context, uri, "cTime", SEL, args(msgId, userId), null));
        }

        /** The share address kept in the message's extension. */
        public static String queryShareUrl(Context context, Uri uri, String msgId, String userId) {
            return firstString(context, uri, "ex", SEL, args(msgId, userId), null);
        }

        /** One column of the message (msgId) stored for the user. */
        public static String getColumnValue(Context context, Uri uri, String column, String msgId, String userId) {
            return firstString(context, uri, column, SEL, args(msgId, userId), null);
        }

        /** The cover path: the local uri of the message's first image. */
        public static String findCoverPath(Context context, Uri uri, String msgId, String userId) {
            return firstString(context, ClassTreeContract.AttaUris.attaUri, "lUri", "msgId=? AND userId=? AND type=?",
                    args(msgId, userId, "image"), "_id");
        }

        public static int getStatusCode(Context context, Uri uri, String msgId, String userId) {
            return readFirstInt(context.getContentResolver().query(uri, new String[]{"ls"}, SEL, args(msgId, userId), null));
        }

        /** Moves the message from local status from to to; true when this call made the change. */
        public static boolean claim(Context context, Uri uri, String msgId, String userId, int from, int to) {
            return update(context, uri, values("ls", to), SEL + " AND ls=?", args(msgId, userId, String.valueOf(from))) > 0;
        }

        public static int markFailed(Context context, Uri uri, String msgId, String userId) {
            return update(context, uri, values("ls", -1), SEL, args(msgId, userId));
        }

        public static int updateLocalStatusToFailed(Context context, Uri uri, String refId, String userId) {
            return update(context, uri, values("ls", -1), "refId=? AND userId=?", args(refId, userId));
        }

        public static int remove(Context context, Uri uri, String msgId, String userId) {
            return delete(context, uri, SEL, args(msgId, userId));
        }

        public static int updateClassState(Context context, Uri uri, String msgId, String userId, String state) {
            return update(context, uri, values("k1", state), SEL, args(msgId, userId));
        }

        public static int updateEvaluateState(Context context, Uri uri, String msgId, String userId, String state) {
            return update(context, uri, values("k2", state), SEL, args(msgId, userId));
        }

        public static int updateMessage(Context context, Uri uri, String msgId, String userId, long updateTime) {
            return update(context, uri, values("mTime", String.valueOf(updateTime)), SEL, args(msgId, userId));
        }

        /** Sets the read count (when known) and read flag of the message. */
        public static boolean updateReadInfo(Context context, Uri uri, String msgId, String userId, Integer readCount, int readFlag) {
            ContentValues v = new ContentValues();
            if (readCount != null) {
                v.put("rc", readCount);
            }
            v.put("readed", readFlag);
            return update(context, uri, v, SEL, args(msgId, userId)) > 0;
        }

        public static boolean updateRecord(Context context, Uri uri, String msgId, String userId, String content, int readed) {
            ContentValues v = new ContentValues();
            if (content != null) {
                v.put("content", content);
            }
            v.put("readed", readed);
            return update(context, uri, v, SEL, args(msgId, userId)) > 0;
        }

        /** Stores read count, first reader and appraisal of the message in its counters and extension. */
        public static boolean saveRecord(Context context, Uri uri, String msgId, String userId, int readCount, int firstRead, String appraise) {
            ContentValues v = new ContentValues();
            v.put("rc", readCount);
            v.put("readed", firstRead);
            v.put("ex", appraise);
            return update(context, uri, v, SEL, args(msgId, userId)) > 0;
        }

        public static boolean updateReviewCount(Context context, Uri uri, String msgId, String userId, int count) {
            return update(context, uri, values("revC", count), SEL, args(msgId, userId)) > 0;
        }

        public static ArrayList<String> queryExistingMsgIds(Context context, Uri uri, String[] msgIds, String userId) {
            return strings(context, uri, "msgId", in("msgId", msgIds.length) + " AND userId=?", concat(msgIds, userId), null);
        }

        public static ArrayList<String> queryIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryExistingMsgIds(context, uri, msgIds, userId);
        }

        public static ArrayList<String> queryExistingRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return strings(context, uri, "refId", in("refId", refIds.length) + " AND userId=?", concat(refIds, userId), null);
        }

    }

    public static class AppEntry {

        private String appCaName;
        private String appCategoryName;
        private String appId;
        private String desc;
        private String entryKey;
        private String icon;
        private String info;
        private int isF;
        private String logo;
        private long lt;
        private String name;
        private String pId;
        private int pressedIconResId;
        private String relationId;
        private int sort;
        private String status;
        private String title;
        private String titleName;
        private String type;
        private String url;
        private String userId;
        public String sInAbout;
        private String npIc;
        private String mnIc;
        private String mpIc;
        private String json;
        private String qUrl;
        private String rUrl;
        private Integer appCaSort;

        public String getAppCaName() {
            return appCaName;
        }

        public void setAppCategoryName(String appCategoryName) {
            this.appCategoryName = appCategoryName;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getDesc() {
            return desc;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public String getIcon() {
            return icon;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setIsF(int isF) {
            this.isF = isF;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setLt(long lt) {
            this.lt = lt;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPressedIconResId() {
            return pressedIconResId;
        }

        public void setRelationId(String relationId) {
            this.relationId = relationId;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleName() {
            return titleName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setNpIc(String npIc) {
            this.npIc = npIc;
        }

        public void setMnIc(String mnIc) {
            this.mnIc = mnIc;
        }

        public void setMpIc(String mpIc) {
            this.mpIc = mpIc;
        }

        public void setPId(String pId) {
            this.pId = pId;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setJson(String json) {
            this.json = json;
        }

        public void setQUrl(String qUrl) {
            this.qUrl = qUrl;
        }

        public void setRUrl(String rUrl) {
            this.rUrl = rUrl;
        }

        public void setAppCaName(String appCaName) {
            this.appCaName = appCaName;
        }

        public void setAppCaSort(Integer appCaSort) {
            this.appCaSort = appCaSort;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (titleName != null) values.put("title", titleName);
            if (appId != null) values.put("appId", appId);
            if (userId != null) values.put("userId", userId);
            values.put("sort", sort);
            if (status != null) values.put("status", status);
            if (type != null) values.put("type", type);
            if (entryKey != null) values.put("type", entryKey);
            if (name != null) values.put("name", name);
            values.put("lt", lt);
            if (logo != null) values.put("logo", logo);
            if (icon != null) values.put("logo", icon);
            if (url != null) values.put("url", url);
            values.put("isF", isF);
            if (pId != null) values.put("pId", pId);
            if (desc != null) values.put("desc", desc);
            if (info != null) values.put("info", info);
            if (title != null) values.put("title", title);
            if (appCaName != null) values.put("app_ca_name", appCaName);
            if (appCategoryName != null) values.put("app_ca_name", appCategoryName);
            if (npIc != null) values.put("npIc", npIc);
            if (mnIc != null) values.put("mnIc", mnIc);
            if (mpIc != null) values.put("mpIc", mpIc);
            if (json != null) values.put("json", json);
            if (qUrl != null) values.put("qUrl", qUrl);
            if (rUrl != null) values.put("rUrl", rUrl);
            if (appCaSort != null) values.put("app_ca_sort", appCaSort);
            if (sInAbout != null) values.put("sInAbout", sInAbout);
        }

        public static AppEntry from(Cursor c) {
            AppEntry v = new AppEntry();
            v.titleName = str(c, "title");
            v.appId = str(c, "appId");
            v.userId = str(c, "userId");
            v.sort = intv(c, "sort");
            v.status = str(c, "status");
            v.type = str(c, "type");
            v.entryKey = str(c, "type");
            v.name = str(c, "name");
            v.lt = longv(c, "lt");
            v.logo = str(c, "logo");
            v.icon = str(c, "logo");
            v.url = str(c, "url");
            v.isF = intv(c, "isF");
            v.pId = str(c, "pId");
            v.desc = str(c, "desc");
            v.info = str(c, "info");
            v.title = str(c, "title");
            v.appCaName = str(c, "app_ca_name");
            v.appCategoryName = str(c, "app_ca_name");
            v.sInAbout = str(c, "sInAbout");
            return v;
        }


        public static AppEntry query(Context context, String userId, String type) {
            return first(context, ClassTreeContract.AppUris.contentUri, "userId=? AND type=?", args(userId, type), null, AppEntry::from);
        }

        public static AppEntry queryByType(Context context, String userId, String type) {
            return query(context, userId, type);
        }

        public static AppEntry find(Context context, String userId, String type) {
            return query(context, userId, type);
        }

        /** The app whose pId is the given one. */
        public static ArrayList<AppEntry> queryByPIdOfType(Context context, String userId, String pId) {
            return all(context, ClassTreeContract.AppUris.contentUri, "userId=? AND pId=?", args(userId, pId), "sort", AppEntry::from);
        }

        public static String queryName(Context context, String type, String userId) {
            return firstString(context, ClassTreeContract.AppUris.contentUri, "name", "type=? AND userId=?", args(type, userId), null);
        }

        public static ArrayList<AppEntry> queryAll(Context context, String userId) {
            return all(context, ClassTreeContract.AppUris.contentUri, "userId=?", args(userId), "sort", AppEntry::from);
        }

        public static ArrayList<AppEntry> queryAboutApps(Context context, String userId) {
            return all(context, ClassTreeContract.AppUris.contentUri, "userId=? AND sInAbout=?", args(userId, "1"), "sort", AppEntry::from);
        }

        /** The apps of the given types opened in the group (status). */
        public static ArrayList<AppEntry> queryApps(Context context, String groupNumber, String userId, String status, java.util.List<String> typeList) {
            String[] types = typeList.toArray(new String[typeList.size()]);
            return all(context, ClassTreeContract.AppUris.contentUri,
                    "userId=? AND " + in("type", types.length) + " AND type IN (SELECT type FROM GroupAppRelation WHERE gId=? AND userId=? AND status=?)",
                    concat(concat(new String[]{userId}, types), groupNumber, userId, status), "sort", AppEntry::from);
        }

        public static ArrayList<String> queryAppIds(Context context, String[] appIds, String userId) {
            return strings(context, ClassTreeContract.AppUris.contentUri, "appId", in("appId", appIds.length) + " AND userId=?", concat(appIds, userId), null);
        }

    }

    public static class MessageMember {

        private String avatar;
        private long cTime;
        private String clientId;
        private int fw;
        private String groupId;
        private String groupNo;
        private long id;
        private String mId;
        private long mTime;
        private String msgId;
        private String muId;
        private String name;
        private int pr;
        private int praiseState;
        private String refId;
        private String status;
        private String taskTime;
        private String type;
        private String uType;
        private String userId;
        private String userName;
        private String value;
        public String extra;
        public String job;

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setFw(int fw) {
            this.fw = fw;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupNo() {
            return groupNo;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        public long getId() {
            return id;
        }

        public String getMId() {
            return mId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public void setMTime(long mTime) {
            this.mTime = mTime;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMuId() {
            return muId;
        }

        public void setMuId(String muId) {
            this.muId = muId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPr(int pr) {
            this.pr = this.praiseState = pr;
        }

        public int getPraiseState() {
            return praiseState;
        }

        public void setPraiseState(int praiseState) {
            this.praiseState = praiseState;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTaskTime() {
            return taskTime;
        }

        public void setTaskTime(String taskTime) {
            this.taskTime = taskTime;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUType() {
            return uType;
        }

        public void setUType(String uType) {
            this.uType = uType;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (mId != null) values.put("mId", mId);
            if (msgId != null) values.put("msgId", msgId);
            if (refId != null) values.put("refId", refId);
            if (muId != null) values.put("muId", muId);
            if (name != null) values.put("name", name);
            if (userName != null) values.put("name", userName);
            if (avatar != null) values.put("avatar", avatar);
            if (status != null) values.put("status", status);
            if (type != null) values.put("type", type);
            if (uType != null) values.put("uType", uType);
            if (value != null) values.put("value", value);
            if (taskTime != null) values.put("value", taskTime);
            if (groupNo != null) values.put("gN", groupNo);
            if (extra != null) values.put("es", extra);
            if (job != null) values.put("job", job);
            values.put("pr", pr);
            values.put("fw", fw);
            values.put("cTime", cTime);
            values.put("mTime", mTime);
            values.put("pr", praiseState);
        }

        public static MessageMember from(Cursor c) {
            MessageMember v = new MessageMember();
            v.id = longv(c, "_id");
            v.userId = str(c, "userId");
            v.mId = str(c, "mId");
            v.msgId = str(c, "msgId");
            v.refId = str(c, "refId");
            v.muId = str(c, "muId");
            v.name = str(c, "name");
            v.userName = str(c, "name");
            v.avatar = str(c, "avatar");
            v.status = str(c, "status");
            v.type = str(c, "type");
            v.uType = str(c, "uType");
            v.value = str(c, "value");
            v.taskTime = str(c, "value");
            v.groupNo = str(c, "gN");
            v.extra = str(c, "es");
            v.job = str(c, "job");
            v.pr = intv(c, "pr");
            v.fw = intv(c, "fw");
            v.cTime = longv(c, "cTime");
            v.mTime = longv(c, "mTime");
            v.praiseState = intv(c, "pr");
            return v;
        }


        /** Members of the message stored for the user. */
        public static ArrayList<MessageMember> listMembers(Uri uri, Context context, String msgId, String userId) {
            return all(context, uri, "msgId=? AND userId=?", args(msgId, userId), "_id", MessageMember::from);
        }

        public static ArrayList<MessageMember> listMembersByType(Uri uri, Context context, String msgId, String userId, String type) {
            return all(context, uri, "msgId=? AND userId=? AND type=?", args(msgId, userId, type), "_id", MessageMember::from);
        }

        public static ArrayList<MessageMember> listDistinctMembers(Uri uri, Context context, String msgId, String userId) {
            ArrayList<MessageMember> list = listMembers(uri, context, msgId, userId);
            ArrayList<MessageMember> out = new ArrayList<MessageMember>();
            java.util.HashSet<String> seen = new java.util.HashSet<String>();
            for (MessageMember m : list) {
                if (seen.add(m.getMuId())) {
                    out.add(m);
                }
            }
            return out;
        }

        /** The member row of muId on the message. */
        public static MessageMember queryMember(Context context, Uri uri, String userId, String msgId, String muId) {
            return first(context, uri, "userId=? AND msgId=? AND muId=?", args(userId, msgId, muId), null, MessageMember::from);
        }

        public static MessageMember query(Context context, Uri uri, String muId, String msgId, String userId) {
            return first(context, uri, "muId=? AND msgId=? AND userId=?", args(muId, msgId, userId), null, MessageMember::from);
        }

        public static ArrayList<String> listMIds(Context context, Uri uri, String[] mIds, String userId) {
            return strings(context, uri, "mId", in("mId", mIds.length) + " AND userId=?", concat(mIds, userId), null);
        }

    }

    public static class TimeEntry {
        private String cT;
        private String mT;

        private long createTime;
        private String endTime;
        private String id;
        private String msgId;
        private String startTime;
        private String status;
        private String time;
        private String timeId;
        private String timeType;
        private long timestamp;
        private String title;
        private String type;
        private String userId;
        private String value;

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getId() {
            return id;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setTimeId(String timeId) {
            this.timeId = timeId;
        }

        public String getTimeType() {
            return timeType;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getValue() {
            return value;
        }

        public void setCT(String cT) {
            this.cT = cT;
        }

        public void setMT(String mT) {
            this.mT = mT;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            values.put("cT", createTime);
            if (id != null) values.put("timeId", id);
            if (timeId != null) values.put("timeId", timeId);
            if (title != null) values.put("title", title);
            if (msgId != null) values.put("msgId", msgId);
            if (userId != null) values.put("userId", userId);
            if (type != null) values.put("type", type);
            if (value != null) values.put("title", value);
            if (time != null) values.put("time", time);
            values.put("timestamp", timestamp);
            if (status != null) values.put("status", status);
            if (cT != null) values.put("cT", cT);
            if (mT != null) values.put("mT", mT);
        }

        public static TimeEntry from(Cursor c) {
            TimeEntry v = new TimeEntry();
            v.createTime = longv(c, "cT");
            v.id = str(c, "timeId");
            v.timeId = str(c, "timeId");
            v.title = str(c, "title");
            v.msgId = str(c, "msgId");
            v.userId = str(c, "userId");
            v.type = str(c, "type");
            v.value = str(c, "title");
            v.time = str(c, "time");
            v.timestamp = longv(c, "timestamp");
            v.status = str(c, "status");
            return v;
        }


        public static ArrayList<TimeEntry> queryByMsgId(Context context, String userId, String msgId) {
            return all(context, ClassTreeContract.MtiUris.contentUri, "userId=? AND msgId=?", args(userId, msgId), "timestamp", TimeEntry::from);
        }

        public static ArrayList<String> queryTimeIds(Context context, Uri uri, String[] ids, String userId) {
            return strings(context, uri, "timeId", in("timeId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

    }

    public static class UserProfile {

        private int accountType;
        private String avatar;
        private String code;
        private String email;
        private String qq;
        private String status;
        private long lLTime;
        private String mobile;
        private String name;
        private String sId;
        private String type;
        private String userId;

        public void setAccountType(int accountType) {
            this.accountType = accountType;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getCode() {
            return code;
        }

        public void setLLTime(long lLTime) {
            this.lLTime = lLTime;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhone(String phone) {
            this.code = phone;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setQq(String qq) {
            this.qq = qq;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setSId(String sId) {
            this.sId = sId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (type != null) values.put("type", type);
            if (name != null) values.put("name", name);
            if (mobile != null) values.put("mobile", mobile);
            if (code != null) values.put("phone", code);
            if (avatar != null) values.put("avatar", avatar);
            if (email != null) values.put("email", email);
            if (qq != null) values.put("qq", qq);
            if (status != null) values.put("status", status);
            values.put("accountType", accountType);
            if (sId != null) values.put("sId", sId);
            values.put("llTime", lLTime);
        }

        public static UserProfile from(Cursor c) {
            UserProfile v = new UserProfile();
            v.userId = str(c, "userId");
            v.type = str(c, "type");
            v.name = str(c, "name");
            v.mobile = str(c, "mobile");
            v.code = str(c, "phone");
            v.avatar = str(c, "avatar");
            v.email = str(c, "email");
            v.qq = str(c, "qq");
            v.status = str(c, "status");
            v.accountType = intv(c, "accountType");
            v.sId = str(c, "sId");
            v.lLTime = longv(c, "llTime");
            return v;
        }


        public static UserProfile findByUserId(Context context, String userId) {
            return first(context, ClassTreeContract.UUris.contentUri, "userId=?", args(userId), "_id DESC", UserProfile::from);
        }

        public static UserProfile query(Context context, String userId) {
            return findByUserId(context, userId);
        }

        /** The user's identity: the type stored on the user row. */
        public static String getIdentity(Context context, String userId) {
            return firstString(context, ClassTreeContract.UUris.contentUri, "type", "userId=?", args(userId), "_id DESC");
        }

    }

    public static class ReplyRecord {
        private String extra;
        private String attachments;

        private long cTime;
        private String content;
        private long createTime;
        private String fcId;
        private String fromAvatar;
        private String fromUserId;
        private String fromUserName;
        private String fuId;
        private String fua;
        private String fun;
        private String gNo;
        private int localState;
        private int ls;
        private String mId;
        private long modifyTime;
        private String nuIds;
        private String rId;
        private String refId;
        private String replyId;
        private String replyToId;
        private String rootId;
        private String status;
        private String tuAvatar;
        private String tuId;
        private String tuName;
        private String type;
        private String userId;

        public long getCTime() {
            return cTime;
        }

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public String getFcId() {
            return fcId;
        }

        public void setFcId(String fcId) {
            this.fcId = fcId;
        }

        public void setFromAvatar(String fromAvatar) {
            this.fromAvatar = fromAvatar;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public String getFuId() {
            return fuId;
        }

        public void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public String getFua() {
            return fua;
        }

        public void setFua(String fua) {
            this.fua = fua;
        }

        public String getFun() {
            return fun;
        }

        public void setFun(String fun) {
            this.fun = fun;
        }

        public String getGNo() {
            return gNo;
        }

        public void setGNo(String gNo) {
            this.gNo = gNo;
        }

        public void setLocalState(int localState) {
            this.localState = localState;
        }

        public int getLs() {
            return ls;
        }

        public void setLs(int ls) {
            this.ls = ls;
        }

        public String getMId() {
            return mId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public void setMsgId(Long msgId) {
            this.mId = msgId != null ? String.valueOf(msgId) : null;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public String getNuIds() {
            return nuIds;
        }

        public void setNuIds(String nuIds) {
            this.nuIds = nuIds;
        }

        public String getRId() {
            return rId;
        }

        public void setRId(String rId) {
            this.rId = rId;
        }

        public String getRefId() {
            return refId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setReplyId(String replyId) {
            this.replyId = replyId;
        }

        public void setReplyToId(String replyToId) {
            this.replyToId = replyToId;
        }

        public void setRootId(String rootId) {
            this.rootId = rootId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTuAvatar() {
            return tuAvatar;
        }

        public void setTuAvatar(String tuAvatar) {
            this.tuAvatar = tuAvatar;
        }

        public String getTuId() {
            return tuId;
        }

        public void setTuId(String tuId) {
            this.tuId = tuId;
        }

        public String getTuName() {
            return tuName;
        }

        public void setTuName(String tuName) {
            this.tuName = tuName;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public void setAttachments(String attachments) {
            this.attachments = attachments;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (rId != null) values.put("rId", rId);
            if (mId != null) values.put("mId", mId);
            if (gNo != null) values.put("gNo", gNo);
            if (fuId != null) values.put("fuId", fuId);
            if (fun != null) values.put("fun", fun);
            if (fua != null) values.put("fua", fua);
            if (content != null) values.put("content", content);
            values.put("cTime", cTime);
            values.put("ls", ls);
            if (status != null) values.put("status", status);
            if (refId != null) values.put("refId", refId);
            if (fcId != null) values.put("fcId", fcId);
            if (tuId != null) values.put("tuId", tuId);
            if (tuName != null) values.put("tuName", tuName);
            if (tuAvatar != null) values.put("tuAvatar", tuAvatar);
            if (nuIds != null) values.put("nuIds", nuIds);
            if (userId != null) values.put("userId", userId);
            if (replyId != null) values.put("rId", replyId);
            if (fromUserId != null) values.put("fuId", fromUserId);
            if (fromUserName != null) values.put("fun", fromUserName);
            if (fromAvatar != null) values.put("fua", fromAvatar);
            values.put("cTime", createTime);
            values.put("mTime", modifyTime);
            values.put("ls", localState);
            if (replyToId != null) values.put("tuId", replyToId);
        }

        public static ReplyRecord from(Cursor c) {
            ReplyRecord v = new ReplyRecord();
            v.rId = str(c, "rId");
            v.mId = str(c, "mId");
            v.gNo = str(c, "gNo");
            v.fuId = str(c, "fuId");
            v.fun = str(c, "fun");
            v.fua = str(c, "fua");
            v.content = str(c, "content");
            v.cTime = longv(c, "cTime");
            v.ls = intv(c, "ls");
            v.status = str(c, "status");
            v.refId = str(c, "refId");
            v.fcId = str(c, "fcId");
            v.tuId = str(c, "tuId");
            v.tuName = str(c, "tuName");
            v.tuAvatar = str(c, "tuAvatar");
            v.nuIds = str(c, "nuIds");
            v.userId = str(c, "userId");
            v.replyId = str(c, "rId");
            v.fromUserId = str(c, "fuId");
            v.fromUserName = str(c, "fun");
            v.fromAvatar = str(c, "fua");
            v.createTime = longv(c, "cTime");
            v.modifyTime = longv(c, "mTime");
            v.localState = intv(c, "ls");
            v.replyToId = str(c, "tuId");
            return v;
        }


        public static ReplyRecord queryByRId(Context context, Uri uri, String rId, String userId) {
            return first(context, uri, "rId=? AND userId=?", args(rId, userId), null, ReplyRecord::from);
        }

        public static int getLsByRId(Context context, Uri uri, String rId, String userId) {
            return readFirstInt(context.getContentResolver().query(uri, new String[]{"ls"}, "rId=? AND userId=?", args(rId, userId), null));
        }

        public static int queryLocalStatus(Context context, Uri uri, String rId, String mId, String userId) {
            return readFirstInt(context.getContentResolver().query(uri, new String[]{"ls"}, "rId=? AND mId=? AND userId=?",
                    args(rId, mId, userId), null));
        }

        public static ArrayList<String> listRIds(Context context, Uri uri, String[] rIds, String userId) {
            return strings(context, uri, "rId", in("rId", rIds.length) + " AND userId=?", concat(rIds, userId), null);
        }

        public static ArrayList<String> listRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return strings(context, uri, "refId", in("refId", refIds.length) + " AND userId=?", concat(refIds, userId), null);
        }

        /** Marks a pending (ls 1) reply as failed (-1) so it is not sent again; all=false limits it to ls 1. */
        public static int cancelPendingLs(Context context, Uri uri, String rId, String userId, boolean failed) {
            return update(context, uri, values("ls", failed ? -1 : 0), "rId=? AND userId=? AND ls=?", args(rId, userId, "1"));
        }

        public static int updateLocalFlag(Context context, Uri uri, String rId, String userId, String status) {
            return update(context, uri, values("status", status), "rId=? AND userId=?", args(rId, userId));
        }

        public static int deleteLocal(Context context, Uri uri, String rId, String mId, String userId) {
            return delete(context, uri, "rId=? AND mId=? AND userId=?", args(rId, mId, userId));
        }

    }

    public static class MessageRecord2 {
        private String mJson;
        private String bh;

        private int aboutMe;
        private String cId;
        private String content;
        private String ex;
        private String fcId;
        private String fuId;
        private String fua;
        private String fun;
        private String gno;
        private long id;
        private long lTime;
        private int ls;
        private String mType;
        private String msgId;
        private String nuIds;
        private long rTime;
        private String refId;
        private String sId;
        private String sType;
        private int ss;
        private String status;
        private String title;
        private String type;
        private String userId;

        public int getAboutMe() {
            return aboutMe;
        }

        public void setAboutMe(int aboutMe) {
            this.aboutMe = aboutMe;
        }

        public String getCId() {
            return cId;
        }

        public void setCId(String cId) {
            this.cId = cId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getEx() {
            return ex;
        }

        public String getFcId() {
            return fcId;
        }

        public String getFuId() {
            return fuId;
        }

        public void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public String getFua() {
            return fua;
        }

        public void setFua(String fua) {
            this.fua = fua;
        }

        public String getFun() {
            return fun;
        }

        public void setFun(String fun) {
            this.fun = fun;
        }

        public String getGno() {
            return gno;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getLTime() {
            return lTime;
        }

        public void setLTime(long lTime) {
            this.lTime = lTime;
        }

        public int getLs() {
            return ls;
        }

        public void setLs(int ls) {
            this.ls = ls;
        }

        public void setMType(String mType) {
            this.mType = mType;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getNuIds() {
            return nuIds;
        }

        public void setNuIds(String nuIds) {
            this.nuIds = nuIds;
        }

        public long getRTime() {
            return rTime;
        }

        public void setRTime(long rTime) {
            this.rTime = rTime;
        }

        public String getRefId() {
            return refId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public String getSId() {
            return sId;
        }

        public void setSId(String sId) {
            this.sId = sId;
        }

        public String getSType() {
            return sType;
        }

        public void setSType(String sType) {
            this.sType = sType;
        }

        public void setSs(int ss) {
            this.ss = ss;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setGno(String gno) {
            this.gno = gno;
        }

        public void setFcId(String fcId) {
            this.fcId = fcId;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setMJson(String mJson) {
            this.mJson = mJson;
        }

        public void setBh(String bh) {
            this.bh = bh;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (msgId != null) values.put("msgId", msgId);
            if (refId != null) values.put("refId", refId);
            if (cId != null) values.put("cId", cId);
            if (sId != null) values.put("sId", sId);
            values.put("ls", ls);
            values.put("ss", ss);
            if (status != null) values.put("status", status);
            values.put("lTime", lTime);
            values.put("rTime", rTime);
            if (mType != null) values.put("mType", mType);
            if (fuId != null) values.put("fuId", fuId);
            if (fun != null) values.put("fun", fun);
            if (fua != null) values.put("fua", fua);
            if (fcId != null) values.put("fcId", fcId);
            if (type != null) values.put("type", type);
            if (content != null) values.put("content", content);
            if (nuIds != null) values.put("nuIds", nuIds);
            if (sType != null) values.put("sType", sType);
            if (gno != null) values.put("gno", gno);
            if (ex != null) values.put("ex", ex);
            values.put("aboutMe", aboutMe);
            if (title != null) values.put("title", title);
            if (mJson != null) values.put("mJson", mJson);
            if (bh != null) values.put("bh", bh);
        }

        public static MessageRecord2 from(Cursor c) {
            MessageRecord2 v = new MessageRecord2();
            v.id = longv(c, "_id");
            v.userId = str(c, "userId");
            v.msgId = str(c, "msgId");
            v.refId = str(c, "refId");
            v.cId = str(c, "cId");
            v.sId = str(c, "sId");
            v.ls = intv(c, "ls");
            v.ss = intv(c, "ss");
            v.status = str(c, "status");
            v.lTime = longv(c, "lTime");
            v.rTime = longv(c, "rTime");
            v.mType = str(c, "mType");
            v.fuId = str(c, "fuId");
            v.fun = str(c, "fun");
            v.fua = str(c, "fua");
            v.fcId = str(c, "fcId");
            v.type = str(c, "type");
            v.content = str(c, "content");
            v.nuIds = str(c, "nuIds");
            v.sType = str(c, "sType");
            v.gno = str(c, "gno");
            v.ex = str(c, "ex");
            v.aboutMe = intv(c, "aboutMe");
            v.title = str(c, "title");
            return v;
        }


        public static MessageRecord2 findById(Context context, Uri uri, long id) {
            return first(context, uri, "_id=?", args(String.valueOf(id)), null, MessageRecord2::from);
        }

        /** The oldest pending (ls 1) message of the owner's session written after time. */
        public static MessageRecord2 findNextPending(Context context, Uri uri, long time, String sessionId, String userId) {
            return first(context, uri, "lTime>? AND cId=? AND userId=? AND ls=?", args(String.valueOf(time), sessionId, userId, "1"),
                    "lTime", MessageRecord2::from);
        }

        /** Whether a pending message of the session was written before the row id. */
        public static boolean hasEarlierPending(Context context, Uri uri, long id, String sessionId, String userId) {
            return exists(context, uri, "_id<? AND cId=? AND userId=? AND ls=?", args(String.valueOf(id), sessionId, userId, "1"));
        }

        /** Marks the local copy (its msgId still the refId) deleted; the delivered copy keeps its row. */
        public static int markRemoved(Context context, Uri uri, String refId, String userId) {
            return update(context, uri, values("status", "d"), "refId=? AND msgId=? AND userId=?", args(refId, refId, userId));
        }

        public static int deleteByMsgId(Context context, Uri uri, String msgId, String sessionId) {
            return delete(context, uri, "msgId=? AND cId=?", args(msgId, sessionId));
        }

        public static boolean existsWithJson(Context context, Uri uri, String fuId, String sessionId, String userId) {
            return exists(context, uri, "fuId=? AND cId=? AND userId=? AND mJson IS NOT NULL", args(fuId, sessionId, userId));
        }

        /** The newest receive time in the session. */
        public static long queryRTime(Context context, Uri uri, String sessionId, String userId) {
            return parseLong(firstString(context, uri, "rTime", "cId=? AND userId=?", args(sessionId, userId), "rTime DESC"));
        }

        public static ArrayList<String> queryMsgIds(Context context, Uri uri, String[] ids, String userId) {
            return strings(context, uri, "msgId", in("msgId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

        public static ArrayList<String> queryRefIds(Context context, Uri uri, String[] ids, String userId) {
            return strings(context, uri, "refId", in("refId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

    }

    public static class MemberRecord {
        private String status;

        private String avatar;
        private String cTime;
        private long id;
        private String lTime;
        private String mobile;
        private String name;
        private String oId;
        private String type;
        private String userId;

        public String getAvatar() {
            return avatar;
        }

        public void setCTime(String cTime) {
            this.cTime = cTime;
        }

        public long getId() {
            return id;
        }

        public void setLTime(String lTime) {
            this.lTime = lTime;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getName() {
            return name;
        }

        public String getOId() {
            return oId;
        }

        public void setOId(String oId) {
            this.oId = oId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (oId != null) values.put("oId", oId);
            if (userId != null) values.put("userId", userId);
            if (name != null) values.put("name", name);
            if (avatar != null) values.put("avatar", avatar);
            if (type != null) values.put("type", type);
            if (mobile != null) values.put("mobile", mobile);
            if (cTime != null) values.put("cTime", cTime);
            if (lTime != null) values.put("lTime", lTime);
            if (status != null) values.put("status", status);
        }

        public static MemberRecord from(Cursor c) {
            MemberRecord v = new MemberRecord();
            v.id = longv(c, "_id");
            v.oId = str(c, "oId");
            v.userId = str(c, "userId");
            v.name = str(c, "name");
            v.avatar = str(c, "avatar");
            v.type = str(c, "type");
            v.mobile = str(c, "mobile");
            v.cTime = str(c, "cTime");
            v.lTime = str(c, "lTime");
            return v;
        }


        public static MemberRecord findMember(Context context, String userId, String oId) {
            return first(context, ClassTreeContract.OnSerUris.contentUri, "userId=? AND oId=?", args(userId, oId), null, MemberRecord::from);
        }

        public static MemberRecord find(Context context, String userId, String oId) {
            return findMember(context, userId, oId);
        }

    }

    public static class MessageRecord {

        private ArrayList<Attachment> children;
        private int coC;
        private int collectCount;
        private int collectState;
        private String content;
        private String courseId;
        private long createTime;
        private String fuId;
        private String fun;
        private int isc;
        private int isl;
        private int iss;
        private int lc;
        private String localId;
        private String messageId;
        private long modifyTime;
        private int playCount;
        private int praiseCount;
        private int praiseState;
        private int readCount;
        private int repC;
        private int replyCount;
        private int revC;
        private Integer score;
        private String senderName;
        private String status;
        private int studyCount;
        private int type;
        private String userId;

        public ArrayList<Attachment> getChildren() {
            return children;
        }

        public int getCoC() {
            return coC;
        }

        public void setCollectCount(Integer collectCount) {
            this.collectCount = collectCount != null ? collectCount : 0;
        }

        public void setCollectCount(int collectCount) {
            this.collectCount = collectCount;
        }

        public void setCollectState(int collectState) {
            this.collectState = collectState;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public void setCreateTime(int createTime) {
            this.createTime = createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public String getFuId() {
            return fuId;
        }

        public String getFun() {
            return fun;
        }

        public int getIsc() {
            return isc;
        }

        public int getIsl() {
            return isl;
        }

        public int getIss() {
            return iss;
        }

        public int getLc() {
            return lc;
        }

        public String getLocalId() {
            return localId;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setModifyTime(int modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setPlayCount(int playCount) {
            this.playCount = playCount;
        }

        public void setPraiseCount(int praiseCount) {
            this.praiseCount = praiseCount;
        }

        public void setPraiseState(int praiseState) {
            this.praiseState = praiseState;
        }

        public void setReadCount(int readCount) {
            this.readCount = readCount;
        }

        public int getRepC() {
            return repC;
        }

        public void setReplyCount(Integer replyCount) {
            this.replyCount = replyCount != null ? replyCount : 0;
        }

        public void setReplyCount(int replyCount) {
            this.replyCount = replyCount;
        }

        public int getRevC() {
            return revC;
        }

        public Integer getScore() {
            return score;
        }

        public void setScore(Integer score) {
            this.score = score;
        }

        public String getSenderName() {
            return senderName;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStudyCount(int studyCount) {
            this.studyCount = studyCount;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /** Copies the set fields into values under their column names. */
        private String title;
        private String videoId;
        /** Kept with the record; the course message table has no column for these. */
        private String parentId;
        private String catalogId;
        private String categoryId;

        public void setMsgId(String msgId) {
            this.messageId = msgId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSenderId(String senderId) {
            this.fuId = senderId;
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setVideoId(String videoId) {
            this.videoId = videoId;
        }

        public void setCatalogId(String catalogId) {
            this.catalogId = catalogId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (messageId != null) values.put("msgId", messageId);
            values.put("type", type);
            if (fuId != null) values.put("fuId", fuId);
            if (fun != null) values.put("fun", fun);
            if (senderName != null) values.put("fun", senderName);
            if (content != null) values.put("content", content);
            if (status != null) values.put("status", status);
            values.put("cTime", createTime);
            values.put("mTime", modifyTime);
            if (courseId != null) values.put("cId", courseId);
            if (score != null) values.put("score", score);
            values.put("lC", lc);
            values.put("lC", praiseCount);
            values.put("coC", coC);
            values.put("coC", collectCount);
            values.put("revC", revC);
            values.put("revC", readCount);
            values.put("repC", repC);
            values.put("repC", replyCount);
            values.put("isc", isc);
            values.put("isc", collectState);
            values.put("iss", iss);
            values.put("isl", isl);
            values.put("isl", praiseState);
            if (title != null) values.put("name", title);
            if (videoId != null) values.put("vId", videoId);
        }

        public static MessageRecord from(Cursor c) {
            MessageRecord v = new MessageRecord();
            v.userId = str(c, "userId");
            v.messageId = str(c, "msgId");
            v.type = intv(c, "type");
            v.fuId = str(c, "fuId");
            v.fun = str(c, "fun");
            v.senderName = str(c, "fun");
            v.content = str(c, "content");
            v.status = str(c, "status");
            v.createTime = longv(c, "cTime");
            v.modifyTime = longv(c, "mTime");
            v.courseId = str(c, "cId");
            v.score = intv(c, "score");
            v.lc = intv(c, "lC");
            v.praiseCount = intv(c, "lC");
            v.coC = intv(c, "coC");
            v.collectCount = intv(c, "coC");
            v.revC = intv(c, "revC");
            v.readCount = intv(c, "revC");
            v.repC = intv(c, "repC");
            v.replyCount = intv(c, "repC");
            v.isc = intv(c, "isc");
            v.collectState = intv(c, "isc");
            v.iss = intv(c, "iss");
            v.isl = intv(c, "isl");
            v.praiseState = intv(c, "isl");
            return v;
        }


        public static boolean exists(Context context, Uri uri, String msgId, String userId) {
            return ContentQueries.exists(context, uri, "msgId=? AND userId=?", args(msgId, userId));
        }

        /** The message row of one reply type. */
        public static MessageRecord query4(Context context, Uri uri, String msgId, int type, String userId) {
            return first(context, uri, "msgId=? AND type=? AND userId=?", args(msgId, String.valueOf(type), userId), null, MessageRecord::from);
        }

        public static ArrayList<String> queryMsgIds(Context context, Uri uri, String[] ids, String userId) {
            return strings(context, uri, "msgId", in("msgId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

        public static ArrayList<String> queryMsgIdsByType(Context context, Uri uri, String[] ids, String userId, int type) {
            return strings(context, uri, "msgId", in("msgId", ids.length) + " AND userId=? AND type=?",
                    concat(ids, userId, String.valueOf(type)), null);
        }

    }

    public static class MessageEntry {

        private long cTime;
        private String content;
        private long eTime;
        private String ex;
        private String gno;
        private String iAction;
        private long modifyTime;
        private String msgId;
        private long sTime;
        private String status;
        private String title;
        private String userId;
        public String fu;
        public String mt;
        public String type;

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setETime(long eTime) {
            this.eTime = eTime;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setGNO(String gno) {
            this.gno = gno;
        }

        public void setIAction(String iAction) {
            this.iAction = iAction;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setSTime(long sTime) {
            this.sTime = sTime;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (msgId != null) values.put("msgId", msgId);
            if (title != null) values.put("title", title);
            if (content != null) values.put("content", content);
            if (ex != null) values.put("ex", ex);
            if (gno != null) values.put("gNO", gno);
            if (iAction != null) values.put("iAction", iAction);
            if (status != null) values.put("status", status);
            values.put("sTime", sTime);
            values.put("eTime", eTime);
            values.put("cTime", cTime);
            values.put("modifyTime", modifyTime);
            if (type != null) values.put("type", type);
            if (mt != null) values.put("mt", mt);
            if (fu != null) values.put("fu", fu);
        }

        public static MessageEntry from(Cursor c) {
            MessageEntry v = new MessageEntry();
            v.userId = str(c, "userId");
            v.msgId = str(c, "msgId");
            v.title = str(c, "title");
            v.content = str(c, "content");
            v.ex = str(c, "ex");
            v.gno = str(c, "gNO");
            v.iAction = str(c, "iAction");
            v.status = str(c, "status");
            v.sTime = longv(c, "sTime");
            v.eTime = longv(c, "eTime");
            v.cTime = longv(c, "cTime");
            v.modifyTime = longv(c, "modifyTime");
            v.type = str(c, "type");
            v.mt = str(c, "mt");
            v.fu = str(c, "fu");
            return v;
        }


        public static ArrayList<String> queryMsgIds(Context context, String[] ids, String userId) {
            return strings(context, ClassTreeContract.SmsgUris.contentUri, "msgId", in("msgId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

        public static int updateStatus(Context context, String userId, String msgId, int status) {
            return update(context, ClassTreeContract.SmsgUris.contentUri, values("status", String.valueOf(status)), "userId=? AND msgId=?", args(userId, msgId));
        }

        /** Resets the status of the group's messages except the listed types. */
        public static int resetStatusExceptType(Context context, String userId, String groupNo, String types) {
            String[] t = types != null && types.length() > 0 ? types.split(",") : new String[0];
            String sel = "userId=? AND gNO=?" + (t.length > 0 ? " AND type NOT" + in("", t.length) : "");
            return update(context, ClassTreeContract.SmsgUris.contentUri, values("status", "0"), sel, concat(new String[]{userId, groupNo}, t));
        }

    }

    public static class LocationPoint {

        private String address;
        private String cTime;
        private String lat;
        private String latitude;
        private String lon;
        private String longitude;
        private String msgId;
        private String name;
        private String pId;
        private String pType;
        private String placeName;
        private String range;
        private String status;
        private String userId;

        public String getAddress() {
            return address;
        }

        public void setCTime(String cTime) {
            this.cTime = cTime;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLon() {
            return lon;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPId(String pId) {
            this.pId = pId;
        }

        public String getPType() {
            return pType;
        }

        public void setPType(String pType) {
            this.pType = pType;
        }

        public String getPlaceName() {
            return placeName;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (msgId != null) values.put("msgId", msgId);
            if (pId != null) values.put("pId", pId);
            if (status != null) values.put("status", status);
            if (name != null) values.put("name", name);
            if (lon != null) values.put("lon", lon);
            if (lat != null) values.put("lat", lat);
            if (pType != null) values.put("pType", pType);
            if (cTime != null) values.put("cTime", cTime);
            if (range != null) values.put("range", range);
            if (latitude != null) values.put("lat", latitude);
            if (longitude != null) values.put("lon", longitude);
            if (placeName != null) values.put("name", placeName);
        }

        public static LocationPoint from(Cursor c) {
            LocationPoint v = new LocationPoint();
            v.userId = str(c, "userId");
            v.msgId = str(c, "msgId");
            v.pId = str(c, "pId");
            v.status = str(c, "status");
            v.name = str(c, "name");
            v.lon = str(c, "lon");
            v.lat = str(c, "lat");
            v.pType = str(c, "pType");
            v.cTime = str(c, "cTime");
            v.range = str(c, "range");
            v.latitude = str(c, "lat");
            v.longitude = str(c, "lon");
            v.placeName = str(c, "name");
            return v;
        }


        public static ArrayList<LocationPoint> queryAll(Context context, String userId, String msgId) {
            return all(context, ClassTreeContract.MpUris.contentUri, "userId=? AND msgId=?", args(userId, msgId), "_id", LocationPoint::from);
        }

        public static LocationPoint queryFirst(Context context, String userId, String msgId) {
            return first(context, ClassTreeContract.MpUris.contentUri, "userId=? AND msgId=?", args(userId, msgId), "_id", LocationPoint::from);
        }

        public static LocationPoint queryByUserAndPId(Context context, String userId, String pId) {
            return first(context, ClassTreeContract.MpUris.contentUri, "userId=? AND pId=?", args(userId, pId), null, LocationPoint::from);
        }

        public static ArrayList<String> queryPIds(Context context, Uri uri, String[] ids, String userId) {
            return strings(context, uri, "pId", in("pId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

    }

    public static class MessageContentRecord {

        private String content;

        public String getContent() {
            return content;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (content != null) values.put("content", content);
        }

        public static MessageContentRecord from(Cursor c) {
            MessageContentRecord v = new MessageContentRecord();
            v.content = str(c, "content");
            return v;
        }


        public static MessageContentRecord findByMsgId(Context context, String userId, String msgId) {
            return first(context, ClassTreeContract.PraaUris.contentUri, "userId=? AND msgId=?", args(userId, msgId), "_id DESC", MessageContentRecord::from);
        }

        public static void insertMessage(Context context, String msgId, String pId, String content, String userId) {
            ContentValues v = new ContentValues();
            v.put("msgId", msgId);
            v.put("pId", pId);
            v.put("content", content);
            v.put("userId", userId);
            context.getContentResolver().insert(ClassTreeContract.PraaUris.contentUri, v);
        }

        public static int updateContent(Context context, String msgId, String content, String userId) {
            return update(context, ClassTreeContract.PraaUris.contentUri, values("content", content), "msgId=? AND userId=?", args(msgId, userId));
        }

    }

    public static class LoginAccount {

        private String accountName;
        private int autoLogin;
        private String bsv;
        private String color;
        private String csv;
        private String fColor;
        private String fsv;
        private long lastLoginTime;
        private String pColor;
        private String password;
        private String pasv;
        private String sId;
        private String tColor;
        private String token;
        private String userId;
        public int visitor;

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public void setAutoLogin(int autoLogin) {
            this.autoLogin = autoLogin;
        }

        public String getBsv() {
            return bsv;
        }

        public void setBsv(String bsv) {
            this.bsv = bsv;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getCsv() {
            return csv;
        }

        public void setCsv(String csv) {
            this.csv = csv;
        }

        public String getFColor() {
            return fColor;
        }

        public void setFColor(String fColor) {
            this.fColor = fColor;
        }

        public String getFsv() {
            return fsv;
        }

        public void setFsv(String fsv) {
            this.fsv = fsv;
        }

        public void setLastLoginTime(long lastLoginTime) {
            this.lastLoginTime = lastLoginTime;
        }

        public String getPColor() {
            return pColor;
        }

        public void setPColor(String pColor) {
            this.pColor = pColor;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPasv() {
            return pasv;
        }

        public void setPasv(String pasv) {
            this.pasv = pasv;
        }

        public void setSId(String sId) {
            this.sId = sId;
        }

        public String getTColor() {
            return tColor;
        }

        public void setTColor(String tColor) {
            this.tColor = tColor;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (accountName != null) values.put("accountName", accountName);
            values.put("autoLogin", autoLogin);
            if (password != null) values.put("password", password);
            if (token != null) values.put("token", token);
            values.put("lastLoginTime", lastLoginTime);
            if (csv != null) values.put("csv", csv);
            if (fsv != null) values.put("fsv", fsv);
            if (bsv != null) values.put("bsv", bsv);
            if (sId != null) values.put("sId", sId);
            if (pasv != null) values.put("pasv", pasv);
            if (color != null) values.put("color", color);
            if (pColor != null) values.put("pColor", pColor);
            if (fColor != null) values.put("fColor", fColor);
            if (tColor != null) values.put("tColor", tColor);
            values.put("is_visitor", visitor);
        }

        public static LoginAccount from(Cursor c) {
            LoginAccount v = new LoginAccount();
            v.userId = str(c, "userId");
            v.accountName = str(c, "accountName");
            v.autoLogin = intv(c, "autoLogin");
            v.password = str(c, "password");
            v.token = str(c, "token");
            v.lastLoginTime = longv(c, "lastLoginTime");
            v.csv = str(c, "csv");
            v.fsv = str(c, "fsv");
            v.bsv = str(c, "bsv");
            v.sId = str(c, "sId");
            v.pasv = str(c, "pasv");
            v.color = str(c, "color");
            v.pColor = str(c, "pColor");
            v.fColor = str(c, "fColor");
            v.tColor = str(c, "tColor");
            v.visitor = intv(c, "is_visitor");
            return v;
        }


        /** The account that logged in last. */
        public static LoginAccount queryCurrent(Context context) {
            return first(context, ClassTreeContract.LaUris.contentUri, null, null, "lastLoginTime DESC", LoginAccount::from);
        }

        /** The account that logs in automatically, the last one to log in. */
        public static LoginAccount getAutoLoginAccount(Context context) {
            return first(context, ClassTreeContract.LaUris.contentUri, "autoLogin IN (?,?)", args("1", "2"), "lastLoginTime DESC", LoginAccount::from);
        }

        public static boolean hasAccount(Context context) {
            return exists(context, ClassTreeContract.LaUris.contentUri, null, null);
        }

        /** Whether the last account keeps an automatic login with a token. */
        public static boolean hasAutoLoginSession(Context context) {
            return exists(context, ClassTreeContract.LaUris.contentUri, "autoLogin IN (?,?) AND token IS NOT NULL AND token!=''", args("1", "2"));
        }

        public static int updateToken(Context context, String userId, String token) {
            return update(context, ClassTreeContract.LaUris.contentUri, values("token", token), "userId=?", args(userId));
        }

    }

    /** A to-do (wait) message row of a group's message table. */
    public static class WaitMessageStatusUpdater extends ContentRecord {

        /** Marks the to-do message as read and drops its unread row. */
        public static void updateWaitStatus(Context context, Uri uri, String groupNo, String msgId, String userId) {
            update(context, uri, values("readed", 1), "msgId=? AND userId=?", args(msgId, userId));
            delete(context, ClassTreeContract.UrUris.urUri, "msgId=? AND userId=? AND gno=?", args(msgId, userId, groupNo));
        }
    }

    public static class RecipientRecord {

        private String aId;
        private String address;
        private String addressId;
        private String endTime;
        private String et;
        private String groupId;
        private String mId;
        private String rId;
        private String st;
        private String startTime;
        private String status;
        private String userId;

        public void setAId(String aId) {
            this.aId = aId;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddressId() {
            return addressId;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEt(String et) {
            this.et = et;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public void setRId(String rId) {
            this.rId = rId;
        }

        public void setSt(String st) {
            this.st = st;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (addressId != null) values.put("aId", addressId);
            if (mId != null) values.put("mId", mId);
            if (status != null) values.put("status", status);
            if (address != null) values.put("address", address);
            if (startTime != null) values.put("sT", startTime);
            if (endTime != null) values.put("eT", endTime);
            if (rId != null) values.put("rId", rId);
            if (aId != null) values.put("aId", aId);
            if (st != null) values.put("sT", st);
            if (et != null) values.put("eT", et);
        }

        public static RecipientRecord from(Cursor c) {
            RecipientRecord v = new RecipientRecord();
            v.userId = str(c, "userId");
            v.addressId = str(c, "aId");
            v.mId = str(c, "mId");
            v.status = str(c, "status");
            v.address = str(c, "address");
            v.startTime = str(c, "sT");
            v.endTime = str(c, "eT");
            v.rId = str(c, "rId");
            v.aId = str(c, "aId");
            v.st = str(c, "sT");
            v.et = str(c, "eT");
            return v;
        }


        public static ArrayList<RecipientRecord> listByMessage(Context context, String userId, String mId) {
            return all(context, ClassTreeContract.AdUris.contentUri, "userId=? AND mId=?", args(userId, mId), "_id", RecipientRecord::from);
        }

        public static ArrayList<String> listReceiptIds(Context context, Uri uri, String[] ids, String userId) {
            return strings(context, uri, "rId", in("rId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

    }

    public static class QuestionRecord {
        private String answer;

        private String cId;
        private String cName;
        private String content;
        private String diff;
        private String fromU;
        private String qId;
        private String status;
        private String title;
        private String type;
        private String userId;

        public void setCId(String cId) {
            this.cId = cId;
        }

        public void setCName(String cName) {
            this.cName = cName;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setDiff(String diff) {
            this.diff = diff;
        }

        public void setFromU(String fromU) {
            this.fromU = fromU;
        }

        public void setQId(String qId) {
            this.qId = qId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setQuestionId(String qId) {
            this.qId = qId;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (title != null) values.put("cName", title);
            if (qId != null) values.put("qId", qId);
            if (userId != null) values.put("userId", userId);
            if (cId != null) values.put("cId", cId);
            if (status != null) values.put("status", status);
            if (content != null) values.put("content", content);
            if (fromU != null) values.put("fromU", fromU);
            if (type != null) values.put("TYPE", type);
            if (diff != null) values.put("DIFF", diff);
            if (cName != null) values.put("cName", cName);
        }

        public static QuestionRecord from(Cursor c) {
            QuestionRecord v = new QuestionRecord();
            v.title = str(c, "cName");
            v.qId = str(c, "qId");
            v.userId = str(c, "userId");
            v.cId = str(c, "cId");
            v.status = str(c, "status");
            v.content = str(c, "content");
            v.fromU = str(c, "fromU");
            v.type = str(c, "TYPE");
            v.diff = str(c, "DIFF");
            v.cName = str(c, "cName");
            return v;
        }


        public static ArrayList<String> listQuestions(Context context, String[] ids, String userId) {
            return strings(context, ClassTreeContract.PraUris.contentUri, "qId", in("qId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

        public static ArrayList<String> listQuestions(Context context, java.util.List<String> ids, String userId) {
            return listQuestions(context, ids.toArray(new String[ids.size()]), userId);
        }

    }

    public static class ChildRecord {
        private String status;

        private int age;
        private String avatar;
        private String bthD;
        private String cTime;
        private String chId;
        private String id;
        private String idCard;
        private int isStay;
        private String lTime;
        private String mobile;
        private String name;
        private int sex;
        private String type;
        private String userId;

        public void setAge(int age) {
            this.age = age;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getBthD() {
            return bthD;
        }

        public void setBthD(String bthD) {
            this.bthD = bthD;
        }

        public void setCTime(String cTime) {
            this.cTime = cTime;
        }

        public String getChId() {
            return chId;
        }

        public void setChId(String chId) {
            this.chId = chId;
        }

        public String getId() {
            return id;
        }

        public String getIdCard() {
            return idCard;
        }

        public void setIdCard(String idCard) {
            this.idCard = idCard;
        }

        public void setIsStay(int isStay) {
            this.isStay = isStay;
        }

        public void setLTime(String lTime) {
            this.lTime = lTime;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (id != null) values.put("chId", id);
            if (chId != null) values.put("chId", chId);
            if (userId != null) values.put("userId", userId);
            if (type != null) values.put("type", type);
            if (name != null) values.put("name", name);
            if (mobile != null) values.put("mobile", mobile);
            if (avatar != null) values.put("avatar", avatar);
            if (cTime != null) values.put("cTime", cTime);
            if (lTime != null) values.put("lTime", lTime);
            if (bthD != null) values.put("bthD", bthD);
            values.put("age", age);
            values.put("sex", sex);
            values.put("isStay", isStay);
            if (idCard != null) values.put("idCard", idCard);
            if (status != null) values.put("status", status);
        }

        public static ChildRecord from(Cursor c) {
            ChildRecord v = new ChildRecord();
            v.id = str(c, "chId");
            v.chId = str(c, "chId");
            v.userId = str(c, "userId");
            v.type = str(c, "type");
            v.name = str(c, "name");
            v.mobile = str(c, "mobile");
            v.avatar = str(c, "avatar");
            v.cTime = str(c, "cTime");
            v.lTime = str(c, "lTime");
            v.bthD = str(c, "bthD");
            v.age = intv(c, "age");
            v.sex = intv(c, "sex");
            v.isStay = intv(c, "isStay");
            v.idCard = str(c, "idCard");
            return v;
        }


        public static ChildRecord findChild(Context context, String userId, String chId) {
            return first(context, ClassTreeContract.LchUris.contentUri, "userId=? AND chId=?", args(userId, chId), null, ChildRecord::from);
        }

        public static ArrayList<ChildRecord> queryAll(Context context, String userId) {
            return all(context, ClassTreeContract.LchUris.contentUri, "userId=?", args(userId), "_id", ChildRecord::from);
        }

        /** The child's name, avatar and mobile as a profile. */
        public static UserProfile findChildSummary(Context context, String userId, String chId) {
            ChildRecord child = findChild(context, userId, chId);
            if (child == null) {
                return null;
            }
            UserProfile p = new UserProfile();
            p.setUserId(child.chId);
            p.setName(child.name);
            p.setAvatar(child.avatar);
            p.setMobile(child.mobile);
            return p;
        }

        public static ArrayList<ChildRecord> listByUserExcluding(Context context, String userId, String chId) {
            return all(context, ClassTreeContract.LchUris.contentUri, "userId=? AND chId!=?", args(userId, chId), "_id", ChildRecord::from);
        }

    }

    public static class WorkUnitRecord {
        private String gNo;

        private long cTime;
        private long id;
        private long mTime;
        private String remark;
        private String rsId;
        private String status;
        private String title;
        private String type;
        private String userId;
        private String wuAvatar;
        private String wuId;
        private String wuName;

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public long getId() {
            return id;
        }

        public void setMTime(long mTime) {
            this.mTime = mTime;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setRsId(String rsId) {
            this.rsId = rsId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getWuAvatar() {
            return wuAvatar;
        }

        public void setWuAvatar(String wuAvatar) {
            this.wuAvatar = wuAvatar;
        }

        public String getWuId() {
            return wuId;
        }

        public void setWuId(String wuId) {
            this.wuId = wuId;
        }

        public String getWuName() {
            return wuName;
        }

        public void setWuName(String wuName) {
            this.wuName = wuName;
        }

        public void setGNo(String gNo) {
            this.gNo = gNo;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (status != null) values.put("status", status);
            if (wuId != null) values.put("wuId", wuId);
            if (type != null) values.put("type", type);
            if (title != null) values.put("title", title);
            if (wuName != null) values.put("wuName", wuName);
            if (wuAvatar != null) values.put("wuAvatar", wuAvatar);
            if (rsId != null) values.put("rsId", rsId);
            values.put("cTime", cTime);
            values.put("mTime", mTime);
            if (remark != null) values.put("remark", remark);
            if (gNo != null) values.put("gNo", gNo);
        }

        public static WorkUnitRecord from(Cursor c) {
            WorkUnitRecord v = new WorkUnitRecord();
            v.id = longv(c, "_id");
            v.userId = str(c, "userId");
            v.status = str(c, "status");
            v.wuId = str(c, "wuId");
            v.type = str(c, "type");
            v.title = str(c, "title");
            v.wuName = str(c, "wuName");
            v.wuAvatar = str(c, "wuAvatar");
            v.rsId = str(c, "rsId");
            v.cTime = longv(c, "cTime");
            v.mTime = longv(c, "mTime");
            v.remark = str(c, "remark");
            return v;
        }


        /** The user's most recent session; null when there is none. */
        public static WorkUnitRecord findByUserId(Context context, String userId) {
            return first(context, ClassTreeContract.IsUris.isUri, "userId=?", args(userId), "mTime DESC", WorkUnitRecord::from);
        }

        public static WorkUnitRecord findByWuId(Context context, String wuId, String userId) {
            return first(context, ClassTreeContract.IsUris.isUri, "wuId=? AND userId=?", args(wuId, userId), null, WorkUnitRecord::from);
        }

        public static String queryRsId(Context context, String wuId, String userId) {
            return firstString(context, ClassTreeContract.IsUris.isUri, "rsId", "wuId=? AND userId=?", args(wuId, userId), null);
        }

        public static ArrayList<String> queryRsIds(Context context, String[] ids, String userId) {
            return strings(context, ClassTreeContract.IsUris.isUri, "rsId", in("rsId", ids.length) + " AND userId=?", concat(ids, userId), null);
        }

    }

    public static class ExtendedMessageRecord extends MessageRecord {
        private String unitId;
        private String teacherId;

        private int categoryType;
        private int commentCount;
        private String content;
        private String courseId;
        private long createTime;
        private int duration;
        private int ia;
        private int mediaCount;
        private long modifyTime;
        private String msgId;
        private int passScore;
        private int praiseCount;
        private int questionCount;
        private int shareCount;
        private String status;
        private String subjectId;
        private int tScore;
        private String userId;
        private int viewCount;

        public int getCategoryType() {
            return categoryType;
        }

        public void setCategoryType(int categoryType) {
            this.categoryType = categoryType;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setIa(Integer ia) {
            this.ia = ia != null ? ia : 0;
        }

        public void setIa(int ia) {
            this.ia = ia;
        }

        public void setMediaCount(int mediaCount) {
            this.mediaCount = mediaCount;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setPassScore(int passScore) {
            this.passScore = passScore;
        }

        public void setPraiseCount(int praiseCount) {
            this.praiseCount = praiseCount;
        }

        public void setQuestionCount(int questionCount) {
            this.questionCount = questionCount;
        }

        public void setShareCount(int shareCount) {
            this.shareCount = shareCount;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setSubjectId(String subjectId) {
            this.subjectId = subjectId;
        }

        public void setTScore(Integer tScore) {
            this.tScore = tScore != null ? tScore : 0;
        }

        public void setTScore(int tScore) {
            this.tScore = tScore;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setViewCount(int viewCount) {
            this.viewCount = viewCount;
        }

        public void setUnitId(String unitId) {
            this.unitId = unitId;
        }

        public void setTeacherId(String teacherId) {
            this.teacherId = teacherId;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (userId != null) values.put("userId", userId);
            if (msgId != null) values.put("msgId", msgId);
            if (content != null) values.put("content", content);
            if (status != null) values.put("status", status);
            values.put("cTime", createTime);
            values.put("mTime", modifyTime);
            if (courseId != null) values.put("cId", courseId);
            if (subjectId != null) values.put("suId", subjectId);
            values.put("type", categoryType);
            values.put("lC", viewCount);
            values.put("coC", commentCount);
            values.put("revC", praiseCount);
            values.put("repC", shareCount);
            values.put("ia", ia);
            values.put("tScore", tScore);
            values.put("score", passScore);
        }

        public static ExtendedMessageRecord from(Cursor c) {
            ExtendedMessageRecord v = new ExtendedMessageRecord();
            v.userId = str(c, "userId");
            v.msgId = str(c, "msgId");
            v.content = str(c, "content");
            v.status = str(c, "status");
            v.createTime = longv(c, "cTime");
            v.modifyTime = longv(c, "mTime");
            v.courseId = str(c, "cId");
            v.subjectId = str(c, "suId");
            v.categoryType = intv(c, "type");
            v.viewCount = intv(c, "lC");
            v.commentCount = intv(c, "coC");
            v.praiseCount = intv(c, "revC");
            v.shareCount = intv(c, "repC");
            v.ia = intv(c, "ia");
            v.tScore = intv(c, "tScore");
            v.passScore = intv(c, "score");
            return v;
        }


        public static ExtendedMessageRecord query5(Context context, Uri uri, String msgId, String userId) {
            return first(context, uri, "msgId=? AND userId=?", args(msgId, userId), null, ExtendedMessageRecord::from);
        }

    }

    public static class MessageRecordUpdate {

        /** Sets the status of the user's system message. */
        public static int updateStatus(Context context, String userId, String msgId, int status) {
            return MessageEntry.updateStatus(context, userId, msgId, status);
        }
    }

    public static class QUESTION_UUID_BIND {

        /** The time stamp (cTime) of the question message stored for the user. */
        public static String getQuestionUUIDTimeStamp(Context context, Uri uri, String msgId, String userId) {
            return firstString(context, uri, "cTime", "msgId=? AND userId=?", args(msgId, userId), null);
        }
    }

    public static class PersonNameQuery {

        /** The name of the person in the user's IM sessions. */
        public static String getPersonName(Context context, String personId, String userId) {
            return firstString(context, ClassTreeContract.IsUris.isUri, "wuName", "wuId=? AND userId=?", args(personId, userId), null);
        }
    }

    public static class GroupInfo {

        private String avatar;
        private String cTime;
        private String campusName;
        private String category;
        private String desc;
        private String elective;
        private String ex;
        private String groupId;
        private String groupType;
        private int isInvite;
        private int isMN;
        private int isOver;
        private int isStuNew;
        private String lTime;
        private String number;
        private String oType;
        private String pId;
        private String py;
        private String qCode;
        private String sn;
        private String status;
        private String summary;

        public String getAvatar() {
            return avatar;
        }

        public String getCTime() {
            return cTime;
        }

        public String getCampusName() {
            return campusName;
        }

        public String getCategory() {
            return category;
        }

        public String getDesc() {
            return desc;
        }

        public String getElective() {
            return elective;
        }

        public String getEx() {
            return ex;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupType() {
            return groupType;
        }

        public int getIsInvite() {
            return isInvite;
        }

        public int getIsMN() {
            return isMN;
        }

        public int getIsOver() {
            return isOver;
        }

        public int getIsStuNew() {
            return isStuNew;
        }

        public String getLTime() {
            return lTime;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getOType() {
            return oType;
        }

        public String getPId() {
            return pId;
        }

        public String getPy() {
            return py;
        }

        public String getQCode() {
            return qCode;
        }

        public String getSn() {
            return sn;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getSummary() {
            return summary;
        }

        /** Copies the set fields into values under their column names. */
        public void fillValues(ContentValues values) {
            if (groupId != null) values.put("gId", groupId);
            if (number != null) values.put("number", number);
            if (avatar != null) values.put("logo", avatar);
            if (status != null) values.put("status", status);
            if (pId != null) values.put("pId", pId);
            values.put("isOver", isOver);
            values.put("isInvite", isInvite);
            if (groupType != null) values.put("type", groupType);
            if (category != null) values.put("oType", category);
            if (summary != null) values.put("desc", summary);
            if (campusName != null) values.put("campus", campusName);
            if (cTime != null) values.put("cTime", cTime);
            if (lTime != null) values.put("lTime", lTime);
            if (desc != null) values.put("desc", desc);
            if (ex != null) values.put("ex", ex);
            if (py != null) values.put("py", py);
            if (sn != null) values.put("sN", sn);
            if (qCode != null) values.put("qCode", qCode);
            if (oType != null) values.put("oType", oType);
            values.put("isMN", isMN);
            values.put("is_stu_new", isStuNew);
            if (elective != null) values.put("elective", elective);
        }

        public static GroupInfo from(Cursor c) {
            GroupInfo v = new GroupInfo();
            v.groupId = str(c, "gId");
            v.number = str(c, "number");
            v.avatar = str(c, "logo");
            v.status = str(c, "status");
            v.pId = str(c, "pId");
            v.isOver = intv(c, "isOver");
            v.isInvite = intv(c, "isInvite");
            v.groupType = str(c, "type");
            v.category = str(c, "oType");
            v.summary = str(c, "desc");
            v.campusName = str(c, "campus");
            v.cTime = str(c, "cTime");
            v.lTime = str(c, "lTime");
            v.desc = str(c, "desc");
            v.ex = str(c, "ex");
            v.py = str(c, "py");
            v.sn = str(c, "sN");
            v.qCode = str(c, "qCode");
            v.oType = str(c, "oType");
            v.isMN = intv(c, "isMN");
            v.isStuNew = intv(c, "is_stu_new");
            v.elective = str(c, "elective");
            return v;
        }


        public boolean isInvite() {
            return isInvite == 1;
        }

        public static GroupInfo findByNumber(Context context, Uri uri, String number, String userId) {
            return first(context, uri, "number=? AND userId=?", args(number, userId), null, GroupInfo::from);
        }

        public static GroupInfo find(Context context, Uri uri, String number, String userId) {
            return findByNumber(context, uri, number, userId);
        }

    }
}
