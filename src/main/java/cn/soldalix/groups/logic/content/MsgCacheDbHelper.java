/*
 * Manages the SQLite file MsgCacheV2.db at schema version 23, whose single table, MsgCacheSearch,
 * holds cached message rows. getInstance hands out one shared helper. When the database is opened,
 * SQLiteOpenHelper calls onCreate for a fresh file, or onUpgrade when the stored version is lower
 * than 23. onCreate builds the full current schema through createTable, while onUpgrade replays
 * per-version steps that add columns one release at a time. Adding a column therefore needs
 * matching edits in the CREATE statement and in a new onUpgrade step, plus a version bump in
 * getInstance and in the onCreate log line.
 */
package cn.soldalix.groups.logic.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.utils.DBUtil;
import cn.soldalix.groups.utils.FileLogger;

public class MsgCacheDbHelper extends SQLiteOpenHelper {

    /**
     * The single shared helper, created lazily by getInstance and never cleared.
     */
    private static MsgCacheDbHelper instance;

    private MsgCacheDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Uses double-checked locking. The outer test skips the lock once the helper exists, and the
     * inner test stops two threads that both passed the outer test from building two helpers. Only
     * the context passed on the first successful call is used to build the helper.
     */
    public static MsgCacheDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (MsgCacheDbHelper.class) {
                if (instance == null) {
                    // Version 23 must match the newest oldVersion step in onUpgrade and the number
                    // logged in onCreate.
                    instance = new MsgCacheDbHelper(context, "MsgCacheV2.db", null, 23);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uptimeMillis counts time since boot and is not moved by wall-clock changes, so the
        // difference measures how long table creation took.
        long time = SystemClock.uptimeMillis();
        createTable(db, null, "MsgCacheSearch");
        time = SystemClock.uptimeMillis() - time;
        FileLogger.info("MsgCacheDBHelper", String.format("onCreate cost %dms, ver: %d", time, 23));
    }

    /**
     * Static, so it can be called with any database handle, not only from this helper. When prefix
     * is not null, it qualifies the table: prefix backup with name MsgCacheSearch gives CREATE
     * TABLE IF NOT EXISTS backup.MsgCacheSearch, and a null prefix gives the bare name. Because of
     * IF NOT EXISTS, calling this on an existing table changes nothing, even if that table lacks
     * newer columns.
     */
    public static void createTable(SQLiteDatabase db, String prefix, String name) {
        String sql = String.format("CREATE TABLE IF NOT EXISTS %1$s%2$s" +
                        "(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userId TEXT NOT NULL," +
                        "msgId TEXT NOT NULL," +
                        "pMsgId TEXT," +
                        "gNo TEXT," +
                        "type TEXT," +
                        "cTime TEXT NOT NULL," +
                        "mTime TEXT," +
                        "status TEXT," +
                        "k1 TEXT," +
                        "k2 TEXT," +
                        "k3 TEXT," +
                        "ls INTEGER," +
                        "fuId TEXT," +
                        "refId TEXT," +
                        "fun TEXT," +
                        "fua TEXT," +
                        "fcId TEXT," +
                        "content TEXT," +
                        "title TEXT," +
                        "cc INTEGER," +
                        "lc INTEGER," +
                        "ex TEXT," +
                        "nuIds TEXT," +
                        "tags TEXT," +
                        "et TEXT," +
                        "tName TEXT," +
                        "shc INTEGER DEFAULT 0," +
                        "isP TEXT ," +
                        "readed INTEGER DEFAULT 0," +
                        "rc INTEGER DEFAULT 0," +
                        "gName TEXT," +
                        "cId TEXT," +
                        "cName TEXT," +
                        "revC INTEGER DEFAULT 0," +
                        "score INTEGER DEFAULT 0," +
                        "iss INTEGER DEFAULT 0," +
                        "bh TEXT," +
                        "smId TEXT," +
                        "smName TEXT," +
                        "lv TEXT," +
                        "isc TEXT," +
                        "mType TEXT," +
                        "mJson TEXT," +
                        "nScore TEXT," +
                        "cCount INTEGER DEFAULT 0," +
                        " hC TEXT," +
                        "rcm TEXT," +
                        "clientId TEXT," +
                        "isTop INTEGER DEFAULT 0," +
                        "topTime TEXT," +
                        "topType TEXT," +
                        " re TEXT," +
                        " mainDisplay TEXT," +
                        " parentType TEXT," +
                        "cardType TEXT," +
                        "action TEXT," +
                        "isInterface INTEGER DEFAULT 0," +
                        "tag TEXT,groupId TEXT,groupLogo TEXT,is_example INTEGER DEFAULT 0" +
                        ")",
                prefix != null ? String.format("%1$s.", prefix) : "", name);
        // execSQL throws SQLException if the built statement is invalid, for example with a bad
        // prefix or name.
        db.execSQL(sql);
        // The msgId index is created only after the statement above, because it needs the table to
        // exist.
        DBUtil.createIndex(db, name, "msgId");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database has no MsgCacheSearch table, so createTable makes it with the full
        // current schema. The later steps in this same call then add columns the new table already
        // has.
        if (oldVersion < 2) {
            createTable(db, null, "MsgCacheSearch");
        }

        if (oldVersion < 3) {
            DBUtil.addColumn(db, "MsgCacheSearch", "isP", "TEXT");
        }

        if (oldVersion < 4) {
            DBUtil.addColumn(db, "MsgCacheSearch", "readed", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "MsgCacheSearch", "rc", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 5) {
            DBUtil.addColumn(db, "MsgCacheSearch", "gName", "TEXT");
        }
        if (oldVersion < 6) {
            DBUtil.addColumn(db, "MsgCacheSearch", "cId", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "cName", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "revC", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "MsgCacheSearch", "score", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "MsgCacheSearch", "iss", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 7) {
            DBUtil.addColumn(db, "MsgCacheSearch", "bh", "TEXT");
        }
        if (oldVersion < 8) {
            DBUtil.addColumn(db, "MsgCacheSearch", "smId", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "smName", "TEXT");
        }
        if (oldVersion < 9) {
            DBUtil.addColumn(db, "MsgCacheSearch", "lv", "TEXT");
        }
        if (oldVersion < 10) {
            DBUtil.addColumn(db, "MsgCacheSearch", "isc", "TEXT");
        }
        if (oldVersion < 11) {
            DBUtil.addColumn(db, "MsgCacheSearch", "mType", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "mJson", "TEXT");
        }
        if (oldVersion < 12) {
            DBUtil.addColumn(db, "MsgCacheSearch", "nScore", "TEXT");
        }
        if (oldVersion < 13) {
            DBUtil.addColumn(db, "MsgCacheSearch", "cCount", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "MsgCacheSearch", "hC", "TEXT");
        }
        if (oldVersion < 14) {
            DBUtil.addColumn(db, "MsgCacheSearch", "rcm", "TEXT");
        }
        if (oldVersion < 15) {
            DBUtil.addColumn(db, "MsgCacheSearch", "clientId", "TEXT");
        }
        if (oldVersion < 16) {
            DBUtil.addColumn(db, "MsgCacheSearch", "isTop", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "MsgCacheSearch", "topTime", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "topType", "TEXT");
        }
        if (oldVersion < 17) {
            DBUtil.addColumn(db, "MsgCacheSearch", "re", "TEXT");
        }
        if (oldVersion < 18) {
            DBUtil.addColumn(db, "MsgCacheSearch", "mainDisplay", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "parentType", "TEXT");
        }
        if (oldVersion < 19) {
            DBUtil.addColumn(db, "MsgCacheSearch", "cardType", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "action", "TEXT");
        }
        if (oldVersion < 20) {
            DBUtil.addColumn(db, "MsgCacheSearch", "isInterface", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 21) {
            DBUtil.addColumn(db, "MsgCacheSearch", "tag", "TEXT");
        }
        if (oldVersion < 22) {
            DBUtil.addColumn(db, "MsgCacheSearch", "groupLogo", "TEXT");
            DBUtil.addColumn(db, "MsgCacheSearch", "groupId", "TEXT");
        }
        // Newest step. A version 24 step would go below it and must add the same column that
        // createTable gains.
        if (oldVersion < 23) {
            DBUtil.addColumn(db, "MsgCacheSearch", "is_example", "INTEGER DEFAULT 0");
        }
    }
}
