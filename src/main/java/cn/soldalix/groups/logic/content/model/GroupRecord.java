package cn.soldalix.groups.logic.content.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.content.ContentQueries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored group (MGroup row) looked up by its gId, with the campus details the server keeps in
 * the row's extension JSON (campusId, campusDesc, campusStatus, eduYear, openScope).
 */
public class GroupRecord {

    private String number;
    private String type;
    private String subType;
    private String name;
    private String avatar;
    private String desc;
    private String campusName;
    private Integer withdraw;
    private String campusId;
    private String campusDesc;
    private String campusStatus;
    private String eduYear;
    private String openScope;

    /** The group with that gId stored for the user; null when there is none. */
    public static GroupRecord query(Context context, Uri uri, String groupId, String userId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, "gId=? AND userId=?", new String[]{groupId, userId}, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            GroupRecord r = new GroupRecord();
            r.number = string(c, "number");
            r.type = string(c, "type");
            r.subType = string(c, "oType");
            r.name = string(c, "name");
            r.avatar = string(c, "logo");
            r.desc = string(c, "desc");
            r.campusName = string(c, "campus");
            int i = c.getColumnIndex("is_withdraw");
            r.withdraw = i >= 0 && !c.isNull(i) ? Integer.valueOf(c.getInt(i)) : null;
            String ex = string(c, "ex");
            if (ex != null && ex.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(ex);
                    r.campusId = json.optString("campusId", null);
                    r.campusDesc = json.optString("campusDesc", null);
                    r.campusStatus = json.optString("campusStatus", null);
                    r.eduYear = json.optString("eduYear", null);
                    r.openScope = json.optString("openScope", null);
                } catch (JSONException e) {
                    // Not the extension JSON: no campus details.
                }
            }
            return r;
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }

    private static String string(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDesc() {
        return desc;
    }

    public String getCampusName() {
        return campusName;
    }

    public Integer getWithdraw() {
        return withdraw;
    }

    public String getCampusId() {
        return campusId;
    }

    public String getCampusDesc() {
        return campusDesc;
    }

    public String getCampusStatus() {
        return campusStatus;
    }

    public String getEduYear() {
        return eduYear;
    }

    /** The open scope as decimal text; "0" when the extension has none. */
    public String getOpenScope() {
        return openScope != null && openScope.length() > 0 ? openScope : "0";
    }
}
