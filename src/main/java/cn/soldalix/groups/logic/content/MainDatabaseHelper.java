/*
 * Defines and evolves the local SQLite schema of MainV2.db through one shared SQLiteOpenHelper at
 * schema version 152. Static create methods hold the full current column list of each table.
 * Several of them take a table name, so one layout serves many tables, and onCreate calls them all
 * for a new install. onUpgrade instead tests ascending version thresholds and runs every step
 * newer than the stored version: adding columns, creating tables, rebuilding tables or cleaning
 * data, often through helpers that apply one change to each table DBUtil.queryTablesLike returns.
 * A schema change therefore belongs both in the create method and in a new upgrade block, with VER
 * raised to match.
 */
package cn.soldalix.groups.logic.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.utils.DBUtil;
import cn.soldalix.groups.utils.FileLogger;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper calls onCreate when MainV2.db does not yet exist and onUpgrade when the stored
 * version is below VER. Each call runs inside a transaction that the helper opens, so an exception
 * rolls the step back and leaves the stored version unchanged for the next open.
 */
public class MainDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built lazily by getInstance and volatile, so under double-checked locking a thread that
     * reads a non-null reference also sees a fully constructed helper.
     */
    private static volatile MainDatabaseHelper sInstance;

    /**
     * Version handed to SQLiteOpenHelper. It equals the last threshold in onUpgrade (oldVersion <
     * 152). Raising it without a matching block leaves upgraded databases on their old shape,
     * while new installs get whatever the create methods build.
     */
    private static final int VER = 152;

    /**
     * Private, so instances come only from getInstance, which passes a null factory and so gets
     * the default cursor factory.
     */
    private MainDatabaseHelper(final Context context, final String name,final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }

    /**
     * Returns the one helper for the process. Only the context from the first call is used; later
     * calls ignore their argument and get the same object back.
     */
    public static MainDatabaseHelper getInstance(final Context context) {
        // The unlocked check skips synchronization once the helper exists. The second check inside
        // the lock stops two threads that both saw null from each building a helper.
        if (sInstance == null) {
            synchronized (MainDatabaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new MainDatabaseHelper(context, "MainV2.db", null, VER);
                }
            }
        }
        return sInstance;
    }

    /**
     * AddressDate rows carry rId and userId as required text and keep the sT and eT times as text.
     * The table is made here from onCreate and from the version 62 upgrade step.
     */
    private static void createAddressDateTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS AddressDate(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "rId TEXT NOT NULL," + //唯一标识
                "userId TEXT NOT NULL," + //用户id
                "aId TEXT NOT NULL," +
                "mId TEXT NOT NULL," +
                "status TEXT," +
                "address TEXT," +
                "sT TEXT," + //开始时间
                "eT TEXT)"); //结束时间
    }

    /**
     * One layout for Attachment, AttachmentIm, AttachmentCourse and AttachmentCCourse: the name is
     * formatted in as %1$s, so each call yields a separately named table with identical columns.
     * Rows inserted without wTime read 0 rather than NULL. A column added here must also reach
     * existing installs through updateAttachmentTables in a new onUpgrade step, as ex_tp does at
     * version 152.
     */
    public static void createAttachmentTable(SQLiteDatabase db, String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "aId TEXT," +
                "msgId TEXT," +
                "type TEXT," +
                "cTime TEXT," +
                "lUri TEXT," +
                "rUri TEXT," +
                "name TEXT," +
                "size TEXT," +
                "status TEXT," +
                "ls INTEGER," +
                "dr INTEGER," +
                "mTime TEXT," +
                "hasO TEXT," +
                "rm TEXT," +
                "ex TEXT," +
                "wTime INTEGER DEFAULT 0," +
                "desc TEXT," +
                "dlc INTEGER," +
                "ex_tp TEXT)", table));
    }

    /**
     * Adds one column to each table that DBUtil.queryTablesLike returns for "Attachment", reading
     * the table name from column 0 of its cursor. A null cursor or a cursor with no rows changes
     * nothing, and a non-null cursor is closed on both paths. Used for ex, wTime, desc, dlc and
     * ex_tp.
     */
    public static void updateAttachmentTables(SQLiteDatabase db, String column,String type) {
        Cursor cursor = DBUtil.queryTablesLike(db, "Attachment");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * App layout. The version 100 step keeps one row per appId and userId pair, namely the lowest
     * _id. isF defaults to 1 for rows inserted without it.
     */
    private static void createAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS App(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "appId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "sort INTEGER," +
                "status TEXT," +
                "type TEXT," +
                "name TEXT," +
                "lt INTEGER," +
                "logo TEXT," +
                "npIc TEXT," +
                "mnIc TEXT," +
                "mpIc TEXT," +
                "url TEXT," +
                "isF DEFAULT 1," +
                "pId TEXT," +
                "json TEXT," +
                "desc TEXT," +
                "info TEXT," +
                "title TEXT," +
                "qUrl TEXT," +
                "rUrl TEXT," +
                "app_ca_name TEXT," +
                "app_ca_sort INTEGER," +
                "sInAbout TEXT)");
    }

    /**
     * Same columns as createCourseMessageTable plus ia and tScore, both defaulting to 0; used for
     * CCourseMessage. Counters such as lC, coC, revC and repC start at 0, so fresh rows read
     * numbers instead of NULL.
     */
    public static void createCCourseMessageTable(SQLiteDatabase db,String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "type INTEGER DEFAULT 0," +
                "fuId TEXT," +
                "fun TEXT," +
                "content TEXT," +
                "status TEXT," +
                "cTime TEXT," +
                "mTime TEXT," +
                "gId TEXT," +
                "name TEXT," +
                "sN TEXT," +
                "gradeId TEXT," +
                "suId TEXT," +
                "vId TEXT," +
                "cId TEXT," +
                "score INTEGER," +
                "lC INTEGER DEFAULT 0," +
                "coC INTEGER DEFAULT 0," +
                "revC INTEGER DEFAULT 0," +
                "repC INTEGER DEFAULT 0," +
                "isc INTEGER DEFAULT 0," +
                "iss INTEGER DEFAULT 0," +
                "isl INTEGER DEFAULT 0," +
                "ia INTEGER DEFAULT 0," +
                "tScore INTEGER DEFAULT 0)", table));

        // Index on msgId, requested after the table exists, for queries that filter on the message
        // id.
        DBUtil.createIndex(db, table, "msgId");

    }

    /**
     * Adds a column to each table returned for "MGroup". The version 110 step calls this before
     * MGroupO exists; MGroupO is then created with the full layout, so it has those columns
     * anyway.
     */
    public static void updateMGroupTables(SQLiteDatabase db, String column,String type) {
        Cursor cursor = DBUtil.queryTablesLike(db, "MGroup");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * Children rows need chId and the owning userId. age, sex and isStay default to 0, and bthD
     * and idCard are free text. Version 67 adds the last five columns to tables created at version
     * 59.
     */
    private static void createChildrenTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Children(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "chId TEXT NOT NULL," +//孩子的唯一Id
                "userId TEXT NOT NULL," +//拥有者userId
                "type TEXT," +
                "name TEXT," +
                "mobile TEXT," +
                "avatar TEXT," +
                "status TEXT," +
                "cTime TEXT," +
                "lTime TEXT," +
                "bthD TEXT," +
                "age INTEGER DEFAULT 0," +
                "sex INTEGER DEFAULT 0," +
                "isStay INTEGER DEFAULT 0," +
                "idCard TEXT)");
    }

    /**
     * Layout for CourseMessage: the CCourseMessage columns without ia and tScore, with the same
     * msgId index. It is used from onCreate and the version 25 step.
     */
    public static void createCourseMessageTable(SQLiteDatabase db,String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "type INTEGER DEFAULT 0," +
                "fuId TEXT," +
                "fun TEXT," +
                "content TEXT," +
                "status TEXT," +
                "cTime TEXT," +
                "mTime TEXT," +
                "gId TEXT," +
                "name TEXT," +
                "sN TEXT," +
                "gradeId TEXT," +
                "suId TEXT," +
                "vId TEXT," +
                "cId TEXT," +
                "score INTEGER," +
                "lC INTEGER DEFAULT 0," +
                "coC INTEGER DEFAULT 0," +
                "revC INTEGER DEFAULT 0," +
                "repC INTEGER DEFAULT 0," +
                "isc INTEGER DEFAULT 0," +
                "iss INTEGER DEFAULT 0," +
                "isl INTEGER DEFAULT 0)", table));

        DBUtil.createIndex(db, table, "msgId");

    }

    /**
     * Adds a column to each table returned for "IMM". onUpgrade uses it for ex and mJson at
     * version 76, bh at 98 and title at 151.
     */
    public static void updateIMMTables(SQLiteDatabase db, String column,String type) {
        Cursor cursor = DBUtil.queryTablesLike(db, "IMM");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }

    }

    /**
     * DMIds holds msgId and userId pairs with an optional gNo; created by onCreate and the version
     * 53 step.
     */
    private static void createDMIdsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS DMIds(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "gNo TEXT)");
    }


    /**
     * Layout for GroupAppRelation, which requires aId, gId and userId. Rows inserted without count
     * read -1, and the version 130 step adds count with the same default, so existing rows in
     * upgraded tables also read -1. iAd defaults to 0 in the same way through version 122.
     */
    private static void createGroupAppRelationTable(SQLiteDatabase db,String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aId TEXT NOT NULL," +
                "gId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "sort INTEGER," +
                "status TEXT," +
                "dm INTEGER," +
                "hc TEXT," +
                "ds INTEGER," +
                "type TEXT," +
                "name TEXT," +
                "ct TEXT," +
                "lt TEXT," +
                "logo TEXT," +
                "npIc TEXT," +
                "mnIc TEXT," +
                "mpIc TEXT," +
                "rcm TEXT," +
                "iAd INTEGER DEFAULT 0," +
                "count INTEGER DEFAULT -1)", table));
    }

    /**
     * Adds a column to each table returned for "Message"; the cursor handling matches
     * updateAttachmentTables. Many steps from version 32 to 60 pair it with
     * addColumnToNotifyTables so that Notify, which shares this layout, gains the column too.
     */
    public static void addColumnToMessageTables(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DBUtil.queryTablesLike(db, "Message");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * MsgTime stores time as text next to a numeric timestamp that defaults to 0; timeId, msgId
     * and userId are required.
     */
    private static void createMsgTimeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS MsgTime(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timeId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "type TEXT," +
                "title TEXT," +
                "time TEXT," +
                "timestamp INTEGER DEFAULT 0," +
                "cT TEXT," +
                "status TEXT," +
                "mT TEXT)");
    }

    /**
     * Layout for GroupRelation. userId, rId, pId and gNo are all NOT NULL, so an insert lacking
     * any of them fails. age, sex, isStay, heH, wh, shS and openAccount default to 0. Most columns
     * after gNo reached older installs one at a time through onUpgrade steps 39 to 124.
     */
    private static void createGroupRelationTable(SQLiteDatabase db, String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +

                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "rId TEXT NOT NULL," +
                "pId TEXT NOT NULL," +
                "gNo TEXT NOT NULL," +
                "status TEXT," +
                "ds INTEGER," +
                "name TEXT," +
                "avatar TEXT," +
                "type TEXT," +
                "cTime TEXT," +
                "lTime TEXT," +
                "userType TEXT," +
                "birth TEXT," +
                "parentId TEXT," +
                "mobile TEXT," +
                "studentNo TEXT," +
                "age INTEGER DEFAULT 0," +
                "sex INTEGER DEFAULT 0," +
                "isStay INTEGER DEFAULT 0," +
                "idCard TEXT," +
                "job TEXT," +
                "heH INTEGER DEFAULT 0," +
                "wh INTEGER DEFAULT 0," +
                "shS INTEGER DEFAULT 0," +

                "py TEXT," +
                "cJson TEXT," +
                "iHteacher TEXT," +
                "uJson TEXT," +
                "qrcode TEXT," +
                "openAccount INTEGER DEFAULT 0)", table));
    }

    /**
     * Adds a column to each table returned for "Notify", the companion of addColumnToMessageTables
     * for the Notify family.
     */
    public static void addColumnToNotifyTables(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DBUtil.queryTablesLike(db, "Notify");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * OnlineServer requires oId and userId; everything else is nullable text. It is created by
     * onCreate and by the version 78 step.
     */
    private static void createOnlineServerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS OnlineServer(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "oId TEXT NOT NULL," + "userId TEXT NOT NULL,"
                + "name TEXT," + "avatar TEXT," + "type TEXT," + "status TEXT,"
                + "mobile TEXT," + "cTime TEXT," + "lTime TEXT)");
    }

    /**
     * Layout for MGroup and MGroupO. userId, gId and number are required. The version 35 step
     * matches Unread.gno against number, and the version 100 step keeps one row per gId and
     * userId. The is* flag columns carry no defaults, so rows that lack them read NULL.
     */
    private static void createMGroupTable(SQLiteDatabase db, String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "gId TEXT NOT NULL," +
                "number TEXT NOT NULL," +
                "name TEXT," +
                "py TEXT," +
                "type TEXT," +

                "oType TEXT," +
                "desc TEXT," +
                "count INTEGER," +
                "status TEXT," +
                "cTime TEXT," +
                "lTime TEXT," +
                "ds INTEGER," +
                "campus TEXT," +
                "year TEXT," +
                "logo TEXT," +
                "sN TEXT," +
                "title TEXT," +
                "time TEXT," +
                "sort INTEGER DEFAULT 0," +
                "pId TEXT," +
                "ex TEXT," +
                "identify TEXT," +
                "qCode TEXT," +
                "vType TEXT," +
                "isTop INTEGER," +
                "isOpen INTEGER," +
                "isChat INTEGER," +
                "isNew INTEGER," +
                "isReview INTEGER," +
                "isInvite INTEGER," +
                "isAddressList INTEGER," +
                "isAudit INTEGER," +
                "isOver INTEGER," +
                "isMN INTEGER," +
                "nId TEXT," +
                "elective TEXT," +
                "is_stu_new INTEGER," +
                "is_withdraw INTEGER," +
                "is_show_app INTEGER )", table));
    }

    /**
     * Adds a column to each table returned for "Reply"; used once, for nuIds at version 41.
     */
    public static void addColumnToReplyTables(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DBUtil.queryTablesLike(db, "Reply");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * PersonMemoInfo maps a required personId to a name for each userId.
     */
    private static void createPersonMemoInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS PersonMemoInfo(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "personId TEXT NOT NULL,"
                + "name TEXT," + "userId TEXT NOT NULL)");
    }

    /**
     * Layout for IMMsg, IMMailBox and IMMsgLive. cId and sId hold the conversation and receiver
     * ids, and sType marks single versus group chat. Only userId and msgId are required.
     */
    public static void createIMMsgTable(SQLiteDatabase db, String table) {

        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "refId TEXT," +
                "cId TEXT," + // 会话id
                "sId TEXT," + //接收话id
                "ls INTEGER," +
                "ss INTEGER," +
                "status TEXT," +
                "lTime TEXT," +
                "rTime TEXT," +

                "mType TEXT," +
                "fuId TEXT," +
                "fut TEXT," +
                "fun TEXT," +
                "fua TEXT," +

                "fcId TEXT," +
                "type TEXT," +
                "content TEXT," +
                "nuIds TEXT," +
                "sType TEXT," + // 单/群聊
                "gno TEXT," +
                "ex TEXT," +

                "mJson TEXT," +
                "bh TEXT," +
                "aboutMe INTEGER," +
                "title TEXT )", table));

        // msgId and rTime each get a separate index, so both lookup by message and ordering by
        // rTime can use one.
        DBUtil.createIndex(db, table, "msgId");
        DBUtil.createIndex(db, table, "rTime");

    }

    /**
     * Copies fromColumn into column on every row of each table returned for "Message", with an
     * UPDATE that has no WHERE clause. Both names go into the SQL unchanged, so both must already
     * exist in every matched table. Example: version 82 adds nScore and then passes (nScore,
     * score); a row whose score is 7 ends up with nScore '7', because nScore has TEXT affinity.
     */
    public static void updateMessageColumn(SQLiteDatabase db, String column, String fromColumn) {

        Cursor cursor = DBUtil.queryTablesLike(db, "Message");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                String tableName;
                while (cursor.moveToNext()) {
                    tableName = cursor.getString(0);
                    db.execSQL(" UPDATE "+ tableName +" SET " + column +" = " + fromColumn);
                }
            }
            cursor.close();
        }
    }
    /**
     * MPosition stores lon and lat as text along with pType and range. range reaches older
     * installs through the version 105 step.
     */
    public static void createMPositionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS MPosition(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT," +
                "pId TEXT," +
                "status TEXT," +
                "name TEXT," +
                "lon TEXT," +
                "lat TEXT," +
                "pType TEXT," +
                "cTime TEXT," +
                "range TEXT)");
    }

    /**
     * Returns the column names of from that also exist in to, double-quoted, comma-separated and
     * in from's order. Example: from with _id, userId, wuId, oldCol and to with _id, userId, wuId,
     * title gives "_id","userId","wuId". If no names match, the result is an empty string.
     */
    private static String sharedColumns(SQLiteDatabase db, String from, String to) {
        // LIMIT 0 returns no rows but still exposes the column names, so nothing is read beyond
        // the schema.
        Cursor src = db.rawQuery("SELECT * FROM " + from + " LIMIT 0", null);
        Cursor dst = db.rawQuery("SELECT * FROM " + to + " LIMIT 0", null);
        StringBuilder sb = new StringBuilder();
        for (String c : src.getColumnNames()) {
            if (dst.getColumnIndex(c) >= 0) {
                // The comma goes only before the second and later names, so the list has no
                // leading or trailing separator. Double quotes let names such as count or desc be
                // used as identifiers.
                sb.append(sb.length() > 0 ? "," : "").append('"').append(c).append('"');
            }
        }
        src.close();
        dst.close();
        return sb.toString();
    }

    /**
     * Layout for IMSession. UNIQUE(wuId,type,userId) allows one row per peer, type and owner; a
     * plain insert of a second row with the same triple fails with a constraint error. The version
     * 24 step rebuilds older tables so that they gain this constraint.
     */
    public static void createIMSessionTable(SQLiteDatabase db,String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "status TEXT," +
                "wuId TEXT NOT NULL," +
                "wuType TEXT," +
                "type TEXT," +

                "title TEXT," +
                "wuName TEXT," +
                "wuAvatar TEXT," +
                "count INTEGER," +
                "rsId TEXT," +
                "nmId TEXT," +

                "nmc TEXT," +
                "draft TEXT," +
                "cTime INTEGER," +
                "mTime INTEGER," +
                "gNo TEXT," +
                "ham INTEGER," +
                "remark TEXT," +
                "UNIQUE(wuId,type,userId))", table));
    }

    /**
     * PraxisAnswer keys an answer's content by msgId and userId, with an optional pId.
     */
    private static void createPraxisAnswerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS PraxisAnswer(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgId TEXT NOT NULL,"
                + "userId TEXT NOT NULL,"
                + "pId TEXT," + "content TEXT)");
    }

    /**
     * Widest layout, shared by Message, Message_PS, Message_SUB and, through createNotifyTable,
     * Notify. Unlike most layouts it makes cTime NOT NULL, so inserts without a creation time
     * fail. Counters and flags such as shc, readed, rc, revC, iss, cCount, isTop, isInterface and
     * is_example default to 0.
     */
    public static void createMessageTable(SQLiteDatabase db,String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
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
                "isP TEXT," +
                "readed INTEGER DEFAULT 0," +
                "rc INTEGER DEFAULT 0," +
                "gName TEXT," +
                "cId TEXT," +
                "cName TEXT," +
                "revC INTEGER DEFAULT 0," +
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
                "hC TEXT," +
                "rcm TEXT," +
                "clientId TEXT," +
                "isTop INTEGER DEFAULT 0," +
                "topTime TEXT," +
                "topType TEXT," +
                "re TEXT," +
                "mainDisplay TEXT," +
                "parentType TEXT," +
                "cardType TEXT," +
                "action TEXT, " +
                "isInterface INTEGER DEFAULT 0," +
                "tag TEXT," +
                "groupId TEXT," +
                "groupLogo TEXT," +
                "is_example INTEGER DEFAULT 0)", table));

        // The msgId index is built for each table created from this layout, Notify included.
        DBUtil.createIndex(db, table, "msgId");
    }

    /**
     * Praxis requires qId, userId and cId. TYPE and DIFF are uppercase, but SQLite column names
     * ignore case, so queries may name them type and diff.
     */
    private static void createPraxisTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Praxis(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "qId TEXT NOT NULL," + "userId TEXT NOT NULL,"
                + "cId TEXT NOT NULL," + "status TEXT,"
                + "content TEXT," + "fromU TEXT,"
                + "TYPE TEXT," + "DIFF TEXT,"
                + "cName TEXT)");
    }

    /**
     * Layout for MetaData, requiring userId, mId and cId. ds has no default here; the version 57
     * step sets it to 0 on rows that already existed.
     */
    private static void createMetaDataTable(SQLiteDatabase db, String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "mId TEXT NOT NULL," +
                "mT TEXT," +
                "ex TEXT," +
                "ds INTEGER," +
                "cId TEXT NOT NULL," +
                "status TEXT," +
                "key TEXT," +
                "obj TEXT," +
                "cTime TEXT," +
                "lTime TEXT)", table));
    }

    /**
     * SysMsg has a fixed name and gets its msgId index directly. type, mt and fu reach older
     * installs through the version 137 step.
     */
    public static void createSysMsgTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS SysMsg(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "title TEXT," +
                "content TEXT," +
                "ex TEXT," +
                "gNO TEXT," +
                "status TEXT," +
                "iAction TEXT," +
                "sTime TEXT," +
                "eTime TEXT," +
                "cTime TEXT," +
                "modifyTime TEXT," +
                "type TEXT," +
                "mt TEXT," +
                "fu TEXT )");
        DBUtil.createIndex(db, "SysMsg", "msgId");
    }

    /**
     * Layout for MsgMember and Praise. pr and fw default to 0. The version 100 and 112 steps keep
     * one Praise row per mId and userId pair.
     */
    public static void createMsgMemberTable(SQLiteDatabase db, String table){
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "mId TEXT NOT NULL," +
                "msgId TEXT," +
                "refId TEXT," +
                "muId TEXT," +
                "name TEXT," +
                "avatar TEXT," +
                "status TEXT," +
                "pr INTEGER DEFAULT 0," +
                "fw INTEGER DEFAULT 0," +
                "cTime TEXT," +
                "mTime TEXT," +
                "type TEXT," +
                "uType TEXT," +
                "value TEXT," +
                "gN TEXT," +
                "es TEXT," +
                "job TEXT)", table));
    }

    /**
     * Unread requires userId and msgId. lv, mType, content and ct were added to older tables at
     * versions 60, 135 and 143.
     */
    public static void createUnreadTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Unread(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL," + "msgId TEXT NOT NULL,"
                + "refId TEXT," + "type TEXT," + "et TEXT," + "st INTEGER," + "gno TEXT," + "e1 TEXT,"
                + "e2 TEXT," + "lv TEXT," + "mType TEXT," + "content TEXT," + "ct TEXT)");
    }

    /**
     * Notify gets exactly the Message layout and msgId index, which is why steps that add columns
     * to both families use the same names and types.
     */
    public static void createNotifyTable(SQLiteDatabase db,String table) {
        createMessageTable(db, table);
    }

    /**
     * WMRMsg holds msgId and gNo per userId plus a numeric ts, which version 61 adds to older
     * tables.
     */
    public static void createWMRMsgTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS WMRMsg(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL," + "msgId TEXT," + "gNo TEXT,ts INTEGER)");
    }

    /**
     * Layout for Reply, ReplyCourse, ReplyCCourse and ReplyVideoMeeting. rId is required and ls
     * has no default, which is why the version 33 step fills ls where it is NULL in Reply.
     */
    public static void createReplyTable(SQLiteDatabase db, String table) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "rId TEXT NOT NULL," +
                "mId TEXT," +
                "gNo TEXT," +
                "fuId TEXT," +
                "fun TEXT," +
                "fua TEXT," +
                "content TEXT," +
                "cTime TEXT," +
                "mTime TEXT," +
                "ls INTEGER," +
                "status TEXT," +
                "refId TEXT," +
                "fcId TEXT," +
                "tuId TEXT," +
                "tuName TEXT," +
                "tuAvatar TEXT," +
                "nuIds TEXT)", table));
    }

    /**
     * Drops each table returned for "IMMsg". The version 23 step calls it after dropping IMMsg by
     * name and then recreates only IMMsg.
     */
    public static void dropIMMsgTables(SQLiteDatabase db) {
        Cursor cursor = DBUtil.queryTablesLike(db, "IMMsg");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.dropTable(db, cursor.getString(0));
                }
            }
            cursor.close();
        }
    }

    /**
     * Drops each table returned for "Message". It is used only in the version 19 rebuild, before
     * onCreate makes the tables again.
     */
    public static void dropMessageTables(SQLiteDatabase db) {
        Cursor cursor = DBUtil.queryTablesLike(db, "Message");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBUtil.dropTable(db, cursor.getString(0));
                }
            }
            cursor.close();
        }
    }

    /**
     * Returns the names of the tables matched for "Message". The result is null when the cursor is
     * null or has no rows, and never an empty list. Callers in the version 85, 96 and 112 steps
     * therefore test both null and empty.
     */
    public static ArrayList<String> getMessageTableNames(SQLiteDatabase db) {
        ArrayList<String> list = null;
        Cursor cursor = DBUtil.queryTablesLike(db, "Message");
        if(cursor != null){
            if (cursor.getCount() > 0) {
                list = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Builds the complete current schema for a new file, so no onUpgrade step runs after it on
     * that install. No table references another, so the order of the create calls does not matter.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Start time for the log line at the end; uptimeMillis is not affected by wall-clock
        // changes.
        long t = SystemClock.uptimeMillis();
        // LoginAccount makes accountName required and leaves userId nullable. The color columns
        // and is_visitor reach older installs through steps 119, 121 and 146.
        db.execSQL("CREATE TABLE IF NOT EXISTS LoginAccount(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT," + "accountName TEXT NOT NULL,"
                + "autoLogin INTEGER," + "password TEXT,"
                + "token TEXT," + "lastLoginTime INTEGER," + "csv TEXT," + "fsv TEXT," + "bsv TEXT,"
                + "sId TEXT," + "pasv TEXT,color TEXT,pColor TEXT,fColor TEXT,tColor TEXT," +
                "is_visitor INTEGER )");


        // User requires userId; llTime and loTime are numeric times, the other fields text.
        db.execSQL("CREATE TABLE IF NOT EXISTS User(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL," + "type TEXT," + "name TEXT," + "mobile TEXT," + "phone TEXT," + "email TEXT,"
                + "qq TEXT," + "avatar TEXT," + "status TEXT," + "accountType INTEGER," + "sId TEXT,"
                + "llTime INTEGER," + "loTime INTEGER" + ")");

        // Core tables, each built from a layout shared with the tables created further down.
        createMGroupTable(db,"MGroup");
        createGroupRelationTable(db,"GroupRelation");
        createMessageTable(db,"Message");
        createAttachmentTable(db,"Attachment");
        createReplyTable(db,"Reply");

        createMsgMemberTable(db,"MsgMember");
        createGroupAppRelationTable(db,"GroupAppRelation");
        createMetaDataTable(db,"MetaData");
        createIMSessionTable(db,"IMSession");
        createIMMsgTable(db,"IMMsg");


        // Message_PS reuses the Message layout, Praise reuses the MsgMember layout, and Notify
        // reuses Message again through createNotifyTable.
        createMessageTable(db,"Message_PS");
        createMsgMemberTable(db,"Praise");
        createNotifyTable(db,"Notify");

        createUnreadTable(db);
        createAttachmentTable(db,"AttachmentIm");

        // The course and CCourse families each get their own message, attachment and reply tables.
        createAttachmentTable(db,"AttachmentCourse");
        createCourseMessageTable(db,"CourseMessage");
        createReplyTable(db,"ReplyCourse");

        createCCourseMessageTable(db,"CCourseMessage");
        createAttachmentTable(db,"AttachmentCCourse");
        createReplyTable(db,"ReplyCCourse");


        createMessageTable(db,"Message_SUB");
        createPersonMemoInfoTable(db);
        createSysMsgTable(db);

        createWMRMsgTable(db);
        createAppTable(db);
        createMPositionTable(db);
        createDMIdsTable(db);

        createMsgTimeTable(db);
        createChildrenTable(db);
        // IMMailBox and, below, IMMsgLive reuse the IMMsg layout with its two indexes.
        createIMMsgTable(db,"IMMailBox");
        createAddressDateTable(db);

        createPraxisTable(db);
        createPraxisAnswerTable(db);
        createIMMsgTable(db,"IMMsgLive");
        createOnlineServerTable(db);

        // MGroupO reuses the MGroup layout; ReplyVideoMeeting reuses the Reply layout.
        createMGroupTable(db,"MGroupO");
        createReplyTable(db,"ReplyVideoMeeting");

        // Logs elapsed time and version; for example, a start at 1000 and an end at 1042 gives
        // "onCreate cost 42ms, ver: 152".
        FileLogger.info("DBHelper", String.format("onCreate cost %dms, ver: %d", (SystemClock.uptimeMillis() - t), VER));
    }

    /**
     * The steps are separate if blocks, not else-if, tested in ascending order. A database at
     * version 120 therefore runs every block from 121 through 152 in turn, and one at 151 runs
     * only the 152 block. Later blocks may depend on earlier ones; version 82 copies score, which
     * the version 46 block added. Versions such as 21, 22, 30 and 31 have no block of their own.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {
        // Before version 19 the main tables are dropped and onCreate rebuilds the whole schema at
        // its current layout. The later blocks still run on those fresh tables, so each step must
        // do no harm when its table or column already exists. The CREATE TABLE IF NOT EXISTS
        // statements meet that requirement.
        if (oldVersion < 19) {
            DBUtil.dropTable(db, "MGroup");
            DBUtil.dropTable(db, "GroupRelation");
            DBUtil.dropTable(db, "Message");
            DBUtil.dropTable(db, "Attachment");
            DBUtil.dropTable(db, "Reply");
            DBUtil.dropTable(db, "MsgMember");
            dropMessageTables(db);

            DBUtil.dropTable(db, "GroupAppRelation");
            DBUtil.dropTable(db, "MetaData");
            DBUtil.dropTable(db, "IMSession");
            DBUtil.dropTable(db, "Praise");

            DBUtil.dropTable(db, "Message_PS");
            // Creates every table at its latest layout, including the ones the following blocks
            // would create, such as AttachmentIm.
            onCreate(db);
        }

        if (oldVersion < 20) {
            createAttachmentTable(db,"AttachmentIm");
        }

        // IMMsg and every other matched table are dropped, which discards their stored rows, and
        // only IMMsg is recreated with the current layout.
        if (oldVersion < 23) {
            DBUtil.dropTable(db, "IMMsg");
            dropIMMsgTables(db);

            createIMMsgTable(db,"IMMsg");
        }

        if (oldVersion < 24) {
            // SQLite's ALTER TABLE cannot add a table constraint, so the UNIQUE rule is added by
            // building a new table, copying the rows, dropping the old table and renaming the new
            // one.
            createIMSessionTable(db,"TmpTable");

            // Only the columns present in both IMSession and TmpTable are copied, by name. A row
            // duplicating another's wuId, type and userId makes this
            // insert throw and aborts the upgrade.
            String cols = sharedColumns(db, "IMSession", "TmpTable");
            db.execSQL("INSERT INTO TmpTable(" + cols + ") SELECT " + cols + " FROM IMSession");
            // The old table must be dropped before the rename, or TmpTable could not take the name
            // IMSession.
            DBUtil.dropTable(db, "IMSession");
            DBUtil.renameTable(db, "TmpTable", "IMSession");
        }

        if (oldVersion < 25) {
            // CourseMessage and AttachmentCourse appear here for databases older than 25; onCreate
            // already makes them for new files.
            createCourseMessageTable(db,"CourseMessage");
            createAttachmentTable(db,"AttachmentCourse");
        }

        if (oldVersion < 26) {
            // ex goes onto each attachment table that exists at this point; the tables created
            // later already include it in their layout.
            updateAttachmentTables(db, "ex", "TEXT");
        }

        if(oldVersion < 27) {
            createReplyTable(db,"ReplyCourse");
        }

        if (oldVersion < 28) {
            // GroupAppRelation is dropped and recreated rather than altered, so its existing rows
            // are discarded.
            DBUtil.dropTable(db, "GroupAppRelation");
            createGroupAppRelationTable(db,"GroupAppRelation");
        }

        if (oldVersion < 29) {
            // Single columns added to a named table go through DBUtil.addColumn; the later steps
            // follow the same pattern.
            DBUtil.addColumn(db, "MGroup", "sN", "TEXT");
        }

        if (oldVersion < 32) {
            // tName and shc go onto both the Message and Notify families, so the two stay aligned
            // with their shared layout.
            addColumnToMessageTables(db, "tName", "TEXT");
            addColumnToNotifyTables(db, "tName", "TEXT");

            addColumnToMessageTables(db, "shc", "INTEGER DEFAULT 0");
            addColumnToNotifyTables(db, "shc", "INTEGER DEFAULT 0");
        }

        // Fills ls on Reply rows where it is NULL. cv is reused, and the second put replaces the
        // value for the second update. The first update already gave its rows a value, so the
        // second touches only rows that are still NULL. Rows with a NULL fuId match neither
        // comparison and keep NULL.
        if(oldVersion < 33) {
            ContentValues cv = new ContentValues(1);
            cv.put("ls", -15);
            db.update("Reply", cv, "fuId=userId AND ls IS NULL", null);
            cv.put("ls", -11);
            db.update("Reply", cv, "fuId!=userId AND ls IS NULL", null);
        }

        if(oldVersion<34) {
            updateAttachmentTables(db, "wTime", "INTEGER DEFAULT 0");
            // wTime is added to existing attachment tables before the new CCourse tables are
            // created; those get wTime from their layout.
            createCCourseMessageTable(db,"CCourseMessage");
            createAttachmentTable(db,"AttachmentCCourse");
            createReplyTable(db,"ReplyCCourse");
        }

        // Deletes Unread rows of type "_qn" whose gno equals the number of an MGroup row of type
        // "6" or "7". The values are bound as strings, matching the TEXT columns.
        if(oldVersion<35){
            String whereClause = "type=? AND gno IN (SELECT number FROM MGroup WHERE type IN (?,?))";
            String[] whereArgs = {"_qn", "6", "7"};

            db.delete("Unread", whereClause, whereArgs);
        }

        if(oldVersion<37){
            DBUtil.addColumn(db, "MGroup", "title", "TEXT");
            DBUtil.addColumn(db, "MGroup", "time", "TEXT");
        }

        if(oldVersion<38){
            // MsgMember and Praise share a layout, so each column is added to both by name.
            DBUtil.addColumn(db, "MsgMember", "type", "TEXT");
            DBUtil.addColumn(db, "MsgMember", "uType", "TEXT");
            DBUtil.addColumn(db, "Praise", "type", "TEXT");
            DBUtil.addColumn(db, "Praise", "uType", "TEXT");
        }

        if(oldVersion<39){
            DBUtil.addColumn(db, "GroupRelation", "mobile", "TEXT");
        }

        if(oldVersion<40){
            addColumnToMessageTables(db, "isP", "TEXT");
        }

        if(oldVersion<41){
            addColumnToReplyTables(db, "nuIds", "TEXT");
        }

        if(oldVersion<42){
            // readed and rc default to 0, so existing rows in both families read 0 after the step.
            addColumnToMessageTables(db, "readed", "INTEGER DEFAULT 0");
            addColumnToNotifyTables(db, "readed", "INTEGER DEFAULT 0");
            addColumnToMessageTables(db, "rc", "INTEGER DEFAULT 0");
            addColumnToNotifyTables(db, "rc", "INTEGER DEFAULT 0");
        }

        if(oldVersion < 43) {
            // Message_SUB is created here for databases that predate it; it uses the current
            // Message layout.
            createMessageTable(db,"Message_SUB");
        }

        if(oldVersion<44){
            addColumnToMessageTables(db, "gName", "TEXT");
            addColumnToNotifyTables(db, "gName", "TEXT");
        }

        if(oldVersion<46){
            addColumnToMessageTables(db, "cId", "TEXT");
            addColumnToNotifyTables(db, "cId", "TEXT");

            addColumnToMessageTables(db, "cName", "TEXT");
            addColumnToNotifyTables(db, "cName", "TEXT");

            addColumnToMessageTables(db, "revC", "INTEGER DEFAULT 0");
            addColumnToNotifyTables(db, "revC", "INTEGER DEFAULT 0");

            // score is added as INTEGER here; version 82 later copies it into the TEXT column
            // nScore.
            addColumnToMessageTables(db, "score", "INTEGER DEFAULT 0");
            addColumnToNotifyTables(db, "score", "INTEGER DEFAULT 0");

            addColumnToMessageTables(db, "iss", "INTEGER DEFAULT 0");
            addColumnToNotifyTables(db, "iss", "INTEGER DEFAULT 0");

            addColumnToNotifyTables(db, "isP", "TEXT");
            addColumnToMessageTables(db, "bh", "TEXT");
            addColumnToNotifyTables(db, "bh", "TEXT");
        }

        if(oldVersion<47){
            addColumnToMessageTables(db, "smId", "TEXT");
            addColumnToNotifyTables(db, "smId", "TEXT");

            addColumnToMessageTables(db, "smName", "TEXT");
            addColumnToNotifyTables(db, "smName", "TEXT");
        }

        if(oldVersion < 48){
            // Steps 48 to 56 only create tables that were new at those versions; each create is a
            // no-op if the table exists.
            createPersonMemoInfoTable(db);
        }

        if(oldVersion < 49){
            createSysMsgTable(db);
        }

        if(oldVersion < 50){
            createWMRMsgTable(db);
        }

        if(oldVersion < 51){
            createMPositionTable(db);
        }

        if (oldVersion < 52) {
            createAppTable(db);
        }

        if(oldVersion < 53){
            createDMIdsTable(db);
        }

        if(oldVersion < 54){
            createMsgTimeTable(db);
        }

        if(oldVersion < 55){
            DBUtil.addColumn(db, "GroupRelation", "studentNo", "TEXT");
        }

        if(oldVersion < 56){
            createIMMsgTable(db,"IMMailBox");
        }

        // ds is added without a default, so each table is then updated to give its existing rows a
        // value. The bound string "0" is stored as the integer 0 because of the column's INTEGER
        // affinity.
        if(oldVersion < 57){
            DBUtil.addColumn(db, "MGroup", "ds", "INTEGER");
            db.execSQL("UPDATE MGroup SET ds=?", new Object[]{String.valueOf(0)});
            DBUtil.addColumn(db, "GroupRelation", "ds", "INTEGER");
            db.execSQL("UPDATE GroupRelation SET ds=?", new Object[]{String.valueOf(0)});
            DBUtil.addColumn(db, "GroupAppRelation", "ds", "INTEGER");
            db.execSQL("UPDATE GroupAppRelation SET ds=?", new Object[]{String.valueOf(0)});
            DBUtil.addColumn(db, "MetaData", "ds", "INTEGER");
            db.execSQL("UPDATE MetaData SET ds=?", new Object[]{String.valueOf(0)});
        }

        if(oldVersion < 59) {
            createChildrenTable(db);
        }

        if(oldVersion < 60){
            // lv is added to the Message and Notify families and to Unread.
            addColumnToMessageTables(db, "lv", "TEXT");
            addColumnToNotifyTables(db, "lv", "TEXT");
            DBUtil.addColumn(db, "Unread", "lv", "TEXT");
        }

        if(oldVersion < 61){
            DBUtil.addColumn(db, "WMRMsg", "ts", "INTEGER");
        }

        if(oldVersion < 62){
            createAddressDateTable(db);
        }

        if(oldVersion < 63){
            DBUtil.addColumn(db, "App", "url", "TEXT");
        }

        if(oldVersion < 64){
            DBUtil.addColumn(db, "MGroup", "sort", "INTEGER DEFAULT 0");
        }

        if (oldVersion < 65) {
            addColumnToMessageTables(db, "isc", "TEXT");
        }

        if (oldVersion < 66) {
            DBUtil.addColumn(db, "MGroup", "pId", "TEXT");
        }

        if (oldVersion < 67) {
            // Each of these columns defaults to 0 where the layout says so; idCard stays NULL on
            // existing rows.
            DBUtil.addColumn(db, "GroupRelation", "age", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "GroupRelation", "sex", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "GroupRelation", "isStay", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "GroupRelation", "idCard", "TEXT");


            // Children gains the same personal columns as GroupRelation in the same step.
            DBUtil.addColumn(db, "Children", "bthD", "TEXT");
            DBUtil.addColumn(db, "Children", "age", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "Children", "sex", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "Children", "isStay", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "Children", "idCard", "TEXT");
        }

        if (oldVersion < 68) {
            DBUtil.addColumn(db, "GroupRelation", "job", "TEXT");
        }

        if (oldVersion < 69) {
            addColumnToMessageTables(db, "mType", "TEXT");
            addColumnToMessageTables(db, "mJson", "TEXT");
        }

        if (oldVersion < 70) {
            createPraxisTable(db);
        }
        if (oldVersion < 71) {
            createPraxisAnswerTable(db);
        }
        if (oldVersion < 72) {
            DBUtil.addColumn(db, "MGroup", "ex", "TEXT");
        }

        if (oldVersion < 73) {
            createIMMsgTable(db,"IMMsgLive");
        }

        if (oldVersion < 74) {
            DBUtil.addColumn(db, "MGroup", "identify", "TEXT");
        }

        if (oldVersion < 75) {
            DBUtil.addColumn(db, "GroupRelation", "heH", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "GroupRelation", "wh", "INTEGER DEFAULT 0");
            DBUtil.addColumn(db, "GroupRelation", "shS", "INTEGER DEFAULT 0");
        }

        // ex and mJson go onto each IMM-matched table, which covers the IM tables created in
        // earlier steps.
        if (oldVersion < 76) {
            updateIMMTables(db, "ex", "TEXT");
            updateIMMTables(db, "mJson", "TEXT");
        }

        if(oldVersion < 78){
            DBUtil.addColumn(db, "MGroup", "oType", "TEXT");
            // OnlineServer is created in the same step as the oType column on MGroup.
            createOnlineServerTable(db);
        }
        if (oldVersion < 79) {
            DBUtil.addColumn(db, "App", "isF", "INTEGER DEFAULT 1");
        }

        // Deletes WMRMsg rows whose msgId matches the LIKE pattern ContentQueries.likePattern
        // builds from "-". ContentQueries sits in this package, so it needs no import.
        if (oldVersion < 80) {
            String whereClause = "msgId LIKE ?";
            String[] whereArgs = {ContentQueries.likePattern("-")};
            db.delete("WMRMsg", whereClause, whereArgs);
        }

        if (oldVersion < 81) {
            DBUtil.addColumn(db, "Praxis", "fromU", "TEXT");
            DBUtil.addColumn(db, "Praxis", "TYPE", "TEXT");
            DBUtil.addColumn(db, "Praxis", "DIFF", "TEXT");
        }

        // The column has to be added before the copy, because updateMessageColumn writes into
        // nScore on every matched table.
        if (oldVersion < 82) {
            addColumnToMessageTables(db, "nScore", "TEXT");
            updateMessageColumn(db, "nScore", "score");
        }

        if (oldVersion < 83) {
            addColumnToMessageTables(db, "cCount", "INTEGER DEFAULT 0");
            addColumnToMessageTables(db, "hC", "TEXT");
        }

        // desc is added to each attachment table, and mTime is reset to 0 on rows whose type is
        // the string "1071" in every message table.
        if(oldVersion < 85){
            updateAttachmentTables(db, "desc", "TEXT");
            ArrayList<String> tables = getMessageTableNames(db);
            // getMessageTableNames can return null, so the loop is guarded.
            if(tables != null && !tables.isEmpty()){
                ContentValues cv = new ContentValues(1);
                cv.put("mTime", 0);
                for (String s : tables) {
                    db.update(s, cv, "type=?", new String[]{"1071"});
                }
            }
        }

        if (oldVersion < 86) {
            DBUtil.addColumn(db, "GroupRelation", "py", "TEXT");
        }

        if (oldVersion < 87) {
            DBUtil.addColumn(db, "GroupAppRelation", "rcm", "TEXT");
            addColumnToMessageTables(db, "rcm", "TEXT");
        }

        if (oldVersion < 88) {
            DBUtil.addColumn(db, "Praxis", "cName", "TEXT");
        }

        if (oldVersion < 89) {
            DBUtil.addColumn(db, "MGroup", "qCode", "TEXT");
        }

        if (oldVersion < 90) {
            DBUtil.addColumn(db, "GroupRelation", "cJson", "TEXT");
        }

        if (oldVersion < 91) {
            DBUtil.addColumn(db, "LoginAccount", "pasv", "TEXT");
        }

        if (oldVersion < 92) {
            DBUtil.addColumn(db, "App", "pId", "TEXT");
        }

        if (oldVersion < 93) {
            addColumnToMessageTables(db, "clientId", "TEXT");
        }

        if (oldVersion < 94) {
            DBUtil.addColumn(db, "GroupRelation", "iHteacher", "TEXT");
        }

        if (oldVersion < 95) {
            DBUtil.addColumn(db, "App", "json", "TEXT");
        }

        // Deletes rows whose type is the string "1005" from every message table.
        if (oldVersion < 96) {
            ArrayList<String> tables = getMessageTableNames(db);
            if(tables != null && !tables.isEmpty()){
                for (String s : tables) {
                    db.delete(s,"type=?", new String[]{"1005"});
                }
            }
        }

        if (oldVersion < 97) {
            DBUtil.addColumn(db, "App", "desc", "TEXT");
        }

        if (oldVersion < 98) {
            updateIMMTables(db, "bh", "TEXT");
        }

        // Blanks the stored password on every LoginAccount row.
        if (oldVersion < 99) {
            db.execSQL("UPDATE LoginAccount SET password=''");
        }

        if (oldVersion< 100) {
            // 删除重复记录,每组只保留_id最小的一行
            db.execSQL("DELETE FROM Praise WHERE _id NOT IN (SELECT MIN(_id) FROM Praise GROUP BY mId,userId)");
            // The key is gId and userId for MGroup, aId and userId for GroupAppRelation, and appId
            // and userId for App.
            db.execSQL("DELETE FROM MGroup WHERE _id NOT IN (SELECT MIN(_id) FROM MGroup GROUP BY gId,userId)");
            db.execSQL("DELETE FROM GroupAppRelation WHERE _id NOT IN (SELECT MIN(_id) FROM GroupAppRelation GROUP BY aId,userId)");
            db.execSQL("DELETE FROM App WHERE _id NOT IN (SELECT MIN(_id) FROM App GROUP BY appId,userId)");

            Cursor cursor = DBUtil.queryTablesLike(db, "Message");
            if(cursor != null){
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Same reduction for each message table, keyed by msgId and userId; %1$s
                        // places the table name in both the outer DELETE and the subquery.
                        db.execSQL(String.format("DELETE FROM %1$s WHERE _id NOT IN (SELECT MIN(_id) FROM %1$s GROUP BY msgId,userId)", cursor.getString(0)));
                    }
                }
                cursor.close();
            }
        }

        if(oldVersion < 101){
            addColumnToMessageTables(db, "isTop", "INTEGER DEFAULT 0");
            addColumnToMessageTables(db, "topTime", "TEXT");
            addColumnToMessageTables(db, "topType", "TEXT");
        }

        if(oldVersion < 102){
            DBUtil.addColumn(db, "App", "info", "TEXT");
        }

        if(oldVersion < 103){
            DBUtil.addColumn(db, "GroupRelation", "uJson", "TEXT");
        }

        if(oldVersion < 104){
            DBUtil.addColumn(db, "MGroup", "vType", "TEXT");
        }

        if(oldVersion < 105){
            DBUtil.addColumn(db, "MPosition", "range", "TEXT");
        }

        if(oldVersion < 106){
            DBUtil.addColumn(db, "App", "title", "TEXT");
        }

        if (oldVersion < 107) {
            DBUtil.addColumn(db, "App", "qUrl", "TEXT");
            DBUtil.addColumn(db, "App", "rUrl", "TEXT");
        }

        if(oldVersion < 108){
            // OGroup is created here and dropped again at version 110, so a database passing both
            // steps ends up without it.
            createMGroupTable(db,"OGroup");
        }

        if(oldVersion< 109){
            updateMGroupTables(db, "isTop", "INTEGER DEFAULT 0");
        }

        if(oldVersion < 110){
            // The seven flag columns go onto the MGroup-matched tables. OGroup is then dropped and
            // MGroupO is created with the full layout, which already includes them.
            updateMGroupTables(db, "isChat", "INTEGER");
            updateMGroupTables(db, "isNew", "INTEGER");
            updateMGroupTables(db, "isReview", "INTEGER");
            updateMGroupTables(db, "isInvite", "INTEGER");
            updateMGroupTables(db, "isAddressList", "INTEGER");
            updateMGroupTables(db, "isOpen", "INTEGER");
            updateMGroupTables(db, "isAudit", "INTEGER");

            DBUtil.dropTable(db, "OGroup");
            createMGroupTable(db,"MGroupO");
        }

        if(oldVersion < 111){
            DBUtil.addColumn(db, "MsgMember", "value", "TEXT");
            DBUtil.addColumn(db, "Praise", "value", "TEXT");
        }

        if(oldVersion < 112){
            // 删除重复记录,每组只保留_id最小的一行
            db.execSQL("DELETE FROM Praise WHERE _id NOT IN (SELECT MIN(_id) FROM Praise GROUP BY mId,userId)");
            // Praise is reduced to one row per key again, and mTime is set to 0 on every row of
            // every message table, since the update has no WHERE clause.
            ArrayList<String> tables = getMessageTableNames(db);
            if(tables != null && !tables.isEmpty()){
                ContentValues cv = new ContentValues(1);
                cv.put("mTime", 0);
                for (String s : tables) {
                    db.update(s, cv, null, null);
                }
            }
        }

        if(oldVersion < 113){
            updateMGroupTables(db, "isOver", "INTEGER");
        }

        if(oldVersion < 114){
            addColumnToMessageTables(db, "re", "TEXT");
        }

        if(oldVersion < 115){
            // gN is added to both tables of the MsgMember layout.
            DBUtil.addColumn(db, "MsgMember", "gN", "TEXT");
            DBUtil.addColumn(db, "Praise", "gN", "TEXT");
        }

        if(oldVersion < 116){
            updateMGroupTables(db, "isMN", "INTEGER");
        }

        if(oldVersion < 117){
            addColumnToMessageTables(db, "mainDisplay", "TEXT");
            addColumnToMessageTables(db, "parentType", "TEXT");
        }

        if (oldVersion < 118) {
            DBUtil.addColumn(db, "GroupRelation", "qrcode", "TEXT");
        }

        if (oldVersion < 119) {
            // The three color columns are nullable text on LoginAccount.
            DBUtil.addColumn(db, "LoginAccount", "color", "TEXT");
            DBUtil.addColumn(db, "LoginAccount", "fColor", "TEXT");
            DBUtil.addColumn(db, "LoginAccount", "pColor", "TEXT");
        }

        if (oldVersion < 120) {
            updateMGroupTables(db, "nId", "TEXT");
        }

        if (oldVersion < 121) {
            DBUtil.addColumn(db, "LoginAccount", "tColor", "TEXT");
        }

        if (oldVersion < 122) {
            DBUtil.addColumn(db, "GroupAppRelation", "iAd", "INTEGER DEFAULT 0");
        }

        if (oldVersion < 123) {
            DBUtil.addColumn(db, "MGroup", "elective", "TEXT");
        }

        if (oldVersion < 124) {
            DBUtil.addColumn(db, "GroupRelation", "openAccount", "INTEGER");
        }

        if (oldVersion < 125) {
            // ham is added to IMSession; new files get it from createIMSessionTable.
            DBUtil.addColumn(db, "IMSession", "ham", "INTEGER");
        }

        if (oldVersion < 126) {
            // This loop has no row-count check; an empty cursor simply makes the first moveToNext
            // return false. IMMailBox also receives the column by name.
            Cursor cursor = DBUtil.queryTablesLike(db, "IMMsg");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DBUtil.addColumn(db, cursor.getString(0), "aboutMe", "INTEGER");
                }
                cursor.close();
            }
            DBUtil.addColumn(db, "IMMailBox", "aboutMe", "INTEGER");
        }

        if (oldVersion < 127) {
            addColumnToMessageTables(db, "cardType", "TEXT");
            addColumnToMessageTables(db, "action", "TEXT");
        }

        if (oldVersion < 128) {
            DBUtil.addColumn(db, "App", "app_ca_name", "TEXT");
        }

        if (oldVersion < 129) {
            DBUtil.addColumn(db, "App", "app_ca_sort", "INTEGER");
        }

        if (oldVersion < 130) {
            // Existing GroupAppRelation rows read -1, the same as rows created from the layout.
            DBUtil.addColumn(db, "GroupAppRelation", "count", "INTEGER DEFAULT -1");
        }
        if (oldVersion < 131) {
            DBUtil.addColumn(db, "MGroup", "is_stu_new", "INTEGER");
        }

        if (oldVersion < 132) {
            // isInterface defaults to 0, so existing message rows read 0.
            addColumnToMessageTables(db, "isInterface", "INTEGER DEFAULT 0");
        }

        if (oldVersion < 133) {
            DBUtil.addColumn(db, "MGroup", "is_withdraw", "INTEGER");
        }

        if (oldVersion < 134) {
            DBUtil.addColumn(db, "MGroup", "is_show_app", "INTEGER");
        }

        if (oldVersion < 135) {
            DBUtil.addColumn(db, "Unread", "mType", "TEXT");
        }
        if (oldVersion < 136) {
            DBUtil.addColumn(db, "MsgMember", "es", "TEXT");
        }
        if (oldVersion < 137) {
            DBUtil.addColumn(db, "SysMsg", "type", "TEXT");
            DBUtil.addColumn(db, "SysMsg", "mt", "TEXT");
            DBUtil.addColumn(db, "SysMsg", "fu", "TEXT");
        }

        if (oldVersion < 138) {
            // ReplyVideoMeeting uses the same Reply layout as the other reply tables.
            createReplyTable(db, "ReplyVideoMeeting");
        }

        if (oldVersion < 139) {
            DBUtil.addColumn(db, "Praise", "es", "TEXT");
        }

        if (oldVersion < 140) {
            updateAttachmentTables(db, "dlc", "INTEGER");
        }

        if (oldVersion < 141) {
            DBUtil.addColumn(db, "MsgMember", "job", "TEXT");
            DBUtil.addColumn(db, "Praise", "job", "TEXT");
        }

        if (oldVersion < 143) {
            DBUtil.addColumn(db, "Unread", "content", "TEXT");
            DBUtil.addColumn(db, "Unread", "ct", "TEXT");
        }

        if (oldVersion < 144) {
            // tag, groupLogo, groupId and is_example are added to the Message family only,
            // although Notify shares the layout at creation.
            addColumnToMessageTables(db, "tag", "TEXT");
        }

        if (oldVersion < 145) {
            addColumnToMessageTables(db, "groupLogo", "TEXT");
            addColumnToMessageTables(db, "groupId", "TEXT");
        }

        if (oldVersion < 146) {
            DBUtil.addColumn(db, "LoginAccount", "is_visitor", "INTEGER");
        }

        if (oldVersion < 147) {
            addColumnToMessageTables(db, "is_example", "INTEGER DEFAULT 0");
        }

        if (oldVersion < 148) {
            DBUtil.addColumn(db, "App", "sInAbout", "TEXT");
        }

        if (oldVersion < 149) {
            // remark is added to IMSession; new files get it from the layout.
            DBUtil.addColumn(db, "IMSession", "remark", "TEXT");
        }

        if (oldVersion < 150) {
            // Version 150 adds title to IMMsg by name; version 151 then adds it to each table
            // matched for "IMM".
            DBUtil.addColumn(db, "IMMsg", "title", "TEXT");
        }

        if (oldVersion < 151) {
            updateIMMTables(db, "title", "TEXT");
        }

        if (oldVersion < 152) {
            // Last step, equal to VER. The next schema change needs a block for version 153 and
            // VER raised to 153.
            updateAttachmentTables(db, "ex_tp", "TEXT");
        }
    }
}
