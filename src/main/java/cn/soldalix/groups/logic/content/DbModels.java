package cn.soldalix.groups.logic.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * Rows the message detail pages read and change in MGProvider: app types and their share
 * setting, the functions (apps) of a group, and single columns of stored messages and replies.
 */
public final class DbModels {

    private DbModels() {
    }

    public static void closeCursor(Cursor cursor) {
        ContentQueries.closeQuietly(cursor);
    }

    private static String firstString(Context context, Uri uri, String column, String selection, String[] args) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            closeCursor(c);
        }
    }

    private static int firstInt(Context context, Uri uri, String column, String selection, String[] args,
                                int defaultValue) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : defaultValue;
        } finally {
            closeCursor(c);
        }
    }

    /** An app type of the user (App table) with its settings kept in its json column. */
    public static class AppType {
        private String type;
        private String title;
        private Integer shareFlag;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        /** 1 when messages of the type may be shared; null when the type does not say. */
        public Integer getShareFlag() {
            return shareFlag;
        }

        private static AppType from(Cursor c) {
            AppType appType = new AppType();
            appType.type = c.getString(0);
            String title = c.getString(1);
            appType.title = title != null && title.length() > 0 ? title : c.getString(2);
            String json = c.getString(3);
            if (json != null && json.length() > 0) {
                try {
                    JsonElement element = GsonUtil.getGson().fromJson(json, JsonElement.class);
                    if (element != null && element.isJsonObject()) {
                        JsonObject object = element.getAsJsonObject();
                        JsonElement flag = object.get("shareFlag");
                        if (flag != null && flag.isJsonPrimitive()) {
                            appType.shareFlag = flag.getAsInt();
                        }
                    }
                } catch (JsonParseException | NumberFormatException e) {
                    appType.shareFlag = null;
                }
            }
            return appType;
        }

        private static final String[] PROJECTION = {"type", "title", "name", "json"};

        /** The user's app type of that key, or null. */
        public static AppType query(Context context, String userId, String type) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(ClassTreeContract.AppUris.contentUri, PROJECTION,
                        "userId=? AND type=?", new String[]{userId, type}, null);
                return c != null && c.moveToFirst() ? from(c) : null;
            } finally {
                closeCursor(c);
            }
        }

        /** The types of the user's apps whose messages may be shared (share flag 1). */
        public static ArrayList<String> getShareableTypes(Context context, String userId) {
            ArrayList<String> types = new ArrayList<String>();
            Cursor c = null;
            try {
                c = context.getContentResolver().query(ClassTreeContract.AppUris.contentUri, PROJECTION,
                        "userId=?", new String[]{userId}, null);
                while (c != null && c.moveToNext()) {
                    AppType appType = from(c);
                    if (appType.shareFlag != null && appType.shareFlag == 1 && appType.type != null) {
                        types.add(appType.type);
                    }
                }
            } finally {
                closeCursor(c);
            }
            return types;
        }
    }

    /** A function (app) of a group. */
    public static class Function {
        private String key;
        private String icon;
        private String name;

        public String getKey() {
            return key;
        }

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        /** The group's app of that type as a function, or null when the group has none. */
        public static Function from(ContentQueries.GroupApp app) {
            if (app == null) {
                return null;
            }
            Function function = new Function();
            function.key = app.getAppType();
            function.icon = app.getIconUrl();
            String name = app.getAppName();
            function.name = name != null && name.length() > 0 ? name : app.getName();
            return function;
        }

        /** Whether the group has the app of that type. */
        public static boolean hasPermission(Context context, String groupNumber, String type, String userId) {
            return ContentQueries.GroupApp.hasApp(context, groupNumber, type, userId);
        }
    }

    /** Single columns of the user's stored group messages. */
    public static class Messages {
        private static final String BY_ID = "msgId=? AND userId=?";

        /** The local status (ls) of the message; 0 when not stored. */
        public static int getStatus(Context context, Uri uri, String msgId, String userId) {
            return firstInt(context, uri, "ls", BY_ID, new String[]{msgId, userId}, 0);
        }

        public static String getCategoryName(Context context, Uri uri, String msgId, String userId) {
            return firstString(context, uri, "cName", BY_ID, new String[]{msgId, userId});
        }

        public static int deleteLocal(Context context, Uri uri, String msgId, String userId) {
            return context.getContentResolver().delete(uri, BY_ID, new String[]{msgId, userId});
        }

        public static int updateReplyCount(Context context, Uri uri, String msgId, String userId, int count) {
            ContentValues values = new ContentValues(1);
            values.put("rc", count);
            return context.getContentResolver().update(uri, values, BY_ID, new String[]{msgId, userId});
        }
    }

    /** Single columns of the user's stored replies. */
    public static class Replies {

        /** The local status (ls) of the reply of that message; 0 when not stored. */
        public static int getStatus(Context context, Uri uri, String replyId, String msgId, String userId) {
            return firstInt(context, uri, "ls", "rId=? AND mId=? AND userId=?", new String[]{replyId, msgId, userId}, 0);
        }
    }
}
