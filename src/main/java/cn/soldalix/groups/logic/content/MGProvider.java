/*
 * Routes content URIs to tables in the app's SQLite database through a UriMatcher whose codes
 * carry a table index in their high byte. insert, query, update and delete each turn the code into
 * a table name: a fixed list, a few fixed side tables, or a per-item table whose name a manager
 * helper builds from the last path segment. All operations share one lazily opened connection from
 * getDatabase, with the message-cache database attached under the alias MsgCache. applyBatch wraps
 * the base batch in one transaction and rolls it back when any result reports failure. Observers
 * are notified after a change unless the caller passes the "d'n" marker.
 */
package cn.soldalix.groups.logic.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.utils.DBUtil;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MGProvider extends ContentProvider {

    /**
     * Shared by every instance and filled once by the static block below; unmatched URIs give
     * NO_MATCH (-1), which every operation's switch treats as unknown.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // The high byte of each code (code >> 8) is the index into tableNames.
    static {
        final UriMatcher matcher = uriMatcher;
        final String authority = "cn.soldalix.classtree";

        matcher.addURI(authority, "la", 0);
        matcher.addURI(authority, "u", 256);
        matcher.addURI(authority, "g", 512);
        matcher.addURI(authority, "g/my_r", 513);
        matcher.addURI(authority, "gr", 768);
        matcher.addURI(authority, "m", 1024);
        matcher.addURI(authority, "m/gno/*", 1025);
        matcher.addURI(authority, "m/ps", 1026);
        matcher.addURI(authority, "m/sub", 1027);
        matcher.addURI(authority, "atta", 1280);
        matcher.addURI(authority, "iatta", 1281);
        matcher.addURI(authority, "catta", 1282);
        matcher.addURI(authority, "ccatta", 1283);
        matcher.addURI(authority, "atta/gno/*", 1284);
        matcher.addURI(authority, "r", 1536);
        matcher.addURI(authority, "cr", 1537);
        matcher.addURI(authority, "ccr", 1538);
        matcher.addURI(authority, "vmr", 1540);
        matcher.addURI(authority, "r/gno/*", 1539);
        matcher.addURI(authority, "mm", 1792);
        matcher.addURI(authority, "mm/gno/*", 1793);
        matcher.addURI(authority, "gar", 2048);
        matcher.addURI(authority, "gar/app", 2049);
        matcher.addURI(authority, "md", 2304);
        matcher.addURI(authority, "is", 2560);
        matcher.addURI(authority, "is/update_or_insert", 2561);
        matcher.addURI(authority, "is/join_last_msg", 2562);
        matcher.addURI(authority, "is/join_last_mb", 2563);
        matcher.addURI(authority, "is/update_ham", 2564);
        matcher.addURI(authority, "im", 2816);
        // "#" matches only numeric segments, so the limit value placed in the URI is always
        // digits; query passes it to SQLite as the LIMIT clause.
        matcher.addURI(authority, "im/limit/#", 2817);
        matcher.addURI(authority, "im/a", 2818);
        matcher.addURI(authority, "im/a/limit/#", 2819);
        matcher.addURI(authority, "im/gno/*", 2820);
        matcher.addURI(authority, "im/gno/*/limit/#", 2821);
        matcher.addURI(authority, "im/gno_a/*", 2822);
        matcher.addURI(authority, "im/gno_a/*/limit/#", 2823);
        matcher.addURI(authority, "im/mb", 2824);
        matcher.addURI(authority, "im/mb_a", 2825);
        matcher.addURI(authority, "im/mb_a/limit/#", 2826);
        matcher.addURI(authority, "im/mb/limit/#", 2827);
        matcher.addURI(authority, "im/gb/*", 2828);
        matcher.addURI(authority, "im/live", 2829);
        matcher.addURI(authority, "im/live/limit/#", 2830);
        matcher.addURI(authority, "pr", 3072);
        matcher.addURI(authority, "pr/gno/*", 3073);
        matcher.addURI(authority, "ntf", 3328);
        matcher.addURI(authority, "ntf/gno/*", 3329);
        matcher.addURI(authority, "ur", 3584);
        matcher.addURI(authority, "ur/group_by_gno_and_type", 3585);
        matcher.addURI(authority, "ur/ius", 3586);
        matcher.addURI(authority, "ur/update_or_insert", 3587);
        matcher.addURI(authority, "ur/gb/*", 3588);
        matcher.addURI(authority, "ur/group_by_subscriber_no", 3589);
        matcher.addURI(authority, "ur/update_subscriber", 3590);
        matcher.addURI(authority, "cm", 3840);
        matcher.addURI(authority, "cm/cno/*", 3841);
        matcher.addURI(authority, "ccm", 4096);
        matcher.addURI(authority, "ccm/cno/*", 4097);
        // 39168 >> 8 = 153, far past the end of tableNames, so this code must never reach a
        // tableNames lookup; only query handles it, through DBUtil.queryTablesLike.
        matcher.addURI(authority, "queryTableNames/*", 39168);
        matcher.addURI(authority, "mc", 4352);
        matcher.addURI(authority, "mc/s", 4353);
        matcher.addURI(authority, "pmi", 4608);
        matcher.addURI(authority, "smsg", 4864);
        matcher.addURI(authority, "wmrm", 5120);
        matcher.addURI(authority, "mp", 5376);
        matcher.addURI(authority, "app", 5632);
        matcher.addURI(authority, "dmi", 5888);
        matcher.addURI(authority, "mti", 6144);
        matcher.addURI(authority, "lch", 6400);
        matcher.addURI(authority, "ad", 6656);
        matcher.addURI(authority, "pra", 6912);
        matcher.addURI(authority, "praa", 7168);
        matcher.addURI(authority, "onSer", 7424);
        matcher.addURI(authority, "og", 7680);
    }

    /**
     * Position must equal the high byte of the base URI code: index 0 pairs with code 0
     * ("LoginAccount"), index 14 with 3584 ("Unread"), index 30 with 7680 ("MGroupO"). Inserting
     * or reordering an entry shifts every later mapping, so new tables belong at the end with the
     * next code (7936).
     */
    private static final String[] tableNames = new String[] {
            "LoginAccount",
            "User",
            "MGroup",
            "GroupRelation",
            "Message",
            "Attachment",
            "Reply",
            "MsgMember",
            "GroupAppRelation",
            "MetaData",
            "IMSession",
            "IMMsg",
            "Praise",
            "Notify",
            "Unread",
            "CourseMessage",
            "CCourseMessage",
            "MsgCache",
            "PersonMemoInfo",
            "SysMsg",
            "WMRMsg",
            "MPosition",
            "App",
            "DMIds",
            "MsgTime",
            "Children",
            "AddressDate",
            "Praxis",
            "PraxisAnswer",
            "OnlineServer",
            "MGroupO"
    };

    /**
     * Opened once by getDatabase and reused by every later call, so the ATTACH of the cache
     * database runs only on the open that sets this field.
     */
    private SQLiteDatabase database;
    /**
     * Table names that DBUtil.tableExists has already confirmed; entries are only added, so later
     * lookups for the same name skip the schema query.
     */
    private ArrayList<String> existingTables;

    public MGProvider() {
    }

    /**
     * Thrown for URIs with no case; query, update and delete catch it before their general
     * RuntimeException handler and rethrow it unchanged, so it is neither logged nor wrapped.
     */
    public static class UnknownUriException extends IllegalArgumentException {

        public UnknownUriException(String message) {
            super(message);
        }
    }

    /**
     * A result counts as failed when its URI ends in the segment "-1" or its count is negative.
     * insert returns the URI with the row id appended, so a failed db.insert (row id -1) yields
     * for example ".../m/-1" and is caught here. Returns the first failed result, or null when all
     * passed.
     */
    private static ContentProviderResult findFailedResult(ContentProviderResult[] results) {
        for (ContentProviderResult result : results) {
            Uri uri = result.uri;
            if ((uri != null && "-1".equals(uri.getLastPathSegment()))) {
                return result;
            }
            Integer count = result.count;
            if ((count != null) && (count.intValue() < 0)) {
                return result;
            }
        }
        return null;
    }

    /**
     * The resulting "queryTableNames/<name>" path matches code 39168, which query answers with
     * DBUtil.queryTablesLike using that last segment.
     */
    public static Uri getTableNamesUri(String mainDbName) {
        return Uri.withAppendedPath(ClassTreeContract.baseUri, "queryTableNames/" + mainDbName);
    }

    /**
     * Checks the cache first and falls back to DBUtil.tableExists; only positive answers are
     * cached, so a table created after a negative check is found on the next call. Synchronized
     * because the cache list is shared across provider threads.
     */
    private synchronized boolean hasTable(SQLiteDatabase db, String tableName) {
        if (existingTables != null && existingTables.contains(tableName)) {
            return true;
        }
        if (DBUtil.tableExists(db, tableName)) {
            if (existingTables == null) {
                existingTables = new ArrayList<>();
            }
            existingTables.add(tableName);
            return true;
        }
        return false;
    }

    /**
     * Opens the main database once and attaches the message-cache database to the same connection,
     * so SQL on this handle can reach its tables through the MsgCache alias. When opening fails
     * with a message containing "read/write", both database files are deleted and recreated,
     * discarding their data; other SQLiteExceptions propagate. Synchronized so concurrent first
     * calls do not open or attach twice.
     */
    protected synchronized SQLiteDatabase getDatabase(Context context) {
        if (database != null) {
            return database;
        }
        try {
            database = MainDatabaseHelper.getInstance(context).getWritableDatabase();
        } catch (SQLiteException error) {
            FileLogger.errorWithThrowable("MGProvider", "getDatabase DBHelper error", error);
            final String errorMsg = error.getMessage();
            // Only this message text triggers deletion; any other open error is rethrown and
            // database stays null, so the next call tries the whole open again.
            if (errorMsg != null && errorMsg.contains("read/write")) {
                final String mainDb = "MainV2.db";
                final String msgCache = "MsgCacheV2.db";
                getContext().getDatabasePath(mainDb).delete();
                getContext().getDatabasePath(msgCache).delete();
                // Retried once with no further catch; if the reopen also fails, that exception
                // reaches the caller.
                database = MainDatabaseHelper.getInstance(context).getWritableDatabase();
            } else {
                throw error;
            }
        }

        database.setLockingEnabled(true);
        SQLiteDatabase msgCacheDb;
        try {
            msgCacheDb = MsgCacheDbHelper.getInstance(context).getWritableDatabase();
        } catch (SQLiteException error) {
            FileLogger.errorWithThrowable("MGProvider", "getDatabase MsgCacheDBHelper error", error);
            final String errorMsg = error.getMessage();
            // Deleting both files here also discards the main database that opened successfully
            // above, so both are reopened together before attaching.
            if (errorMsg != null && errorMsg.contains("read/write")) {
                final String mainDb = "MainV2.db";
                final String msgCache = "MsgCacheV2.db";
                getContext().getDatabasePath(mainDb).delete();
                getContext().getDatabasePath(msgCache).delete();
                database = MainDatabaseHelper.getInstance(context).getWritableDatabase();
                msgCacheDb = MsgCacheDbHelper.getInstance(context).getWritableDatabase();
            } else {
                // Reset so the next call reruns the whole open sequence, including the ATTACH,
                // instead of returning a connection that lacks the cache database.
                database = null;
                throw error;
            }
        }

        msgCacheDb.setLockingEnabled(true);
        final String msgCachePath = msgCacheDb.getPath();
        // The file path is wrapped in double quotes inside the SQL text and the cache schema
        // becomes reachable under the name MsgCache for the life of this connection.
        database.execSQL("ATTACH \"" + msgCachePath + "\" AS MsgCache");
        return database;
    }

    /**
     * No database work happens here; the connection is opened lazily by getDatabase on the first
     * operation.
     */
    @Override
    public boolean onCreate() {
        FileLogger.info("MGProvider", "onCreate");
        return false;
    }

    /**
     * Callers of applyBatch must use this check, because a failed batch is returned normally
     * rather than thrown.
     */
    public static boolean isBatchSuccessful(ContentProviderResult[] results) {
        return findFailedResult(results) == null;
    }

    /**
     * Runs the whole batch inside one transaction on the shared connection. super.applyBatch
     * dispatches each operation to insert, update or delete on this same instance; they get the
     * same cached handle, so their writes join this transaction, and the monitor is reentrant so
     * the nested synchronized calls do not block. Change notifications from individual operations
     * are sent as each one runs, before the batch commits or rolls back.
     */
    @NonNull
    @Override
    public synchronized ContentProviderResult[] applyBatch(
            @NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase(getContext());
        SystemClock.uptimeMillis();
        ContentProviderResult[] ret = null;
        try {
            db.beginTransaction();
            ret = super.applyBatch(operations);
            final ContentProviderResult failedResult = findFailedResult(ret);
            // Returning without setTransactionSuccessful makes endTransaction in the finally block
            // roll back every operation in the batch, including those that succeeded; the returned
            // array still shows which results failed.
            if (failedResult != null) {
                final Uri uri = failedResult.uri;
                FileLogger.warn("MGProviderBatch", "applyBatch failed cause result.uri.endsWith(-1):" + (uri != null && "-1".equals(uri.getLastPathSegment())) + ", result.count<0:" + (failedResult.count != null && failedResult.count < 0));
                return ret;
            }

            db.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            FileLogger.errorWithThrowable("MGProviderBatch", "applyBatch error.", e);
            throw e;
        } finally {
            // Always reached, so the transaction is closed on commit, early return and exception
            // alike.
            db.endTransaction();
        }
        return ret;
    }


    /**
     * No MIME types are defined for any URI served here.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(@NonNull Uri uri, ContentValues values) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        final int uriCode = uriMatcher.match(uri);
        final int tableIndex = uriCode >> 8;
        long rowId = -1L;
        final boolean noNotification;
        // "d'n" is a marker key asking not to notify observers of the change
        if (values.containsKey("d'n")) {
            // The key is removed before the insert, so it never reaches SQLite as a column name.
            noNotification = values.getAsBoolean("d'n");
            values.remove("d'n");
        } else {
            noNotification = false;
        }

        switch (uriCode) {
            // Base codes: the target table is tableNames[code >> 8], so "gr" (768 >> 8 = 3)
            // inserts into "GroupRelation".
            case 0:
            case 256:
            case 512:
            case 768:
            case 1024:
            case 1280:
            case 1536:
            case 1792:
            case 2048:
            case 2304:
            case 2560:
            case 2816:
            case 3072:
            case 3328:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 4864:
            case 5120:
            case 5376:
            case 5632:
            case 5888:
            case 6144:
            case 6400:
            case 6656:
            case 6912:
            case 7168:
            case 7424:
            case 7680:
                rowId = db.insert(tableNames[tableIndex], null, values);
                break;

            case 1537:
                rowId = db.insert("ReplyCourse", null, values);
                break;

            case 1538:
                rowId = db.insert("ReplyCCourse", null, values);
                break;

            case 1540:
                rowId = db.insert("ReplyVideoMeeting", null, values);
                break;

            // Per-item table: the helper builds the table name from the last path segment, and the
            // table is created on the first insert that targets it; a null name leaves rowId at -1
            // and returns a "-1" URI.
            case 3329: {
                String tableName = MessageManager.buildNotifyTag(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!hasTable(db, tableName)) {
                        MainDatabaseHelper.createNotifyTable(db, tableName);
                    }
                    rowId = db.insert(tableName, null, values);
                }
                break;
            }
            case 3841: {
                String tableName = CourseManager.buildCourseMessageTag(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!hasTable(db, tableName)) {
                        MainDatabaseHelper.createCourseMessageTable(db, tableName);
                    }
                    rowId = db.insert(tableName, null, values);
                }
                break;
            }
            case 4097: {
                String tableName = CourseMessageManager.buildCourseMessageKey(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!hasTable(db, tableName)) {
                        MainDatabaseHelper.createCCourseMessageTable(db, tableName);
                    }
                    rowId = db.insert(tableName, null, values);
                }
                break;
            }

            case 3073: {
                String tableName = MessageManager.buildPraiseTag(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!hasTable(db, tableName)) {
                        // Praise tables are created with the same routine as member tables, so the
                        // two share a schema.
                        MainDatabaseHelper.createMsgMemberTable(db, tableName);
                    }
                    rowId = db.insert(tableName, null, values);
                }
                break;
            }
            case 1026:
                rowId = db.insert("Message_PS", null, values);
                break;
            case 1027:
                rowId = db.insert("Message_SUB", null, values);
                break;
            case 1281:
                rowId = db.insert("AttachmentIm", null, values);
                break;
            case 1282:
                rowId = db.insert("AttachmentCourse", null, values);
                break;
            case 1283:
                rowId = db.insert("AttachmentCCourse", null, values);
                break;
            case 1539: {
                String tableName = MessageManager.buildReplyTag(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!hasTable(db, tableName)) {
                        MainDatabaseHelper.createReplyTable(db, tableName);
                    }
                    rowId = db.insert(tableName, null, values);
                }
                break;
            }
            case 1025: {
                final String messageTable = MessageManager.shortMessageTitle(uri.getLastPathSegment());
                if (messageTable != null) {
                    if (!hasTable(db, messageTable)) {
                        MainDatabaseHelper.createMessageTable(db, messageTable);
                    }
                    rowId = db.insert(messageTable, null, values);
                }
                break;
            }
            case 1793: {
                String tableName = MessageManager.buildMemberTag(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!hasTable(db, tableName)) {
                        MainDatabaseHelper.createMsgMemberTable(db, tableName);
                    }
                    rowId = db.insert(tableName, null, values);
                }
                break;
            }
            case 2824:
                rowId = db.insert("IMMailBox", null, values);
                break;
            case 2829:
                rowId = db.insert("IMMsgLive", null, values);
                break;

            // Only this IM code creates its per-item table on insert; the limit and joined IM
            // codes are never valid insert targets and fall to default.
            case 2820: {
                String tableName = IMManager.getShortKey(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!hasTable(db, tableName)) {
                        MainDatabaseHelper.createIMMsgTable(db, tableName);
                    }
                    rowId = db.insert(tableName, null, values);
                }
                break;
            }

            case 4353:
                rowId = db.insert("MsgCacheSearch", null, values);
                break;
            default: {
                throw new UnknownUriException("Unknown URI: " + uri);
            }
        }
        // ContentUris.withAppendedId accepts -1, so a failed insert still produces a URI whose
        // last segment is "-1".
        final Uri ret = ContentUris.withAppendedId(uri, rowId);
        // Observers hear of a change only when a row was written and the caller did not ask for
        // silence.
        if (rowId > 0 && !noNotification) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return ret == null ? ContentUris.withAppendedId(uri, rowId) : ret;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = getDatabase(getContext());
        final int uriCode = uriMatcher.match(uri);
        final int tableIndex = uriCode >> 8;
        SystemClock.elapsedRealtime();

        try {

            switch (uriCode) {
                case 0:
                case 256:
                case 512:
                case 768:
                case 1024:
                case 1280:
                case 1536:
                case 1792:
                case 2048:
                case 2304:
                case 2560:
                case 2816:
                case 3072:
                case 3328:
                case 3584:
                case 3840:
                case 4096:
                case 4352:
                case 4608:
                case 4864:
                case 5120:
                case 5376:
                case 5632:
                case 5888:
                case 6144:
                case 6400:
                case 6656:
                case 6912:
                case 7168:
                case 7424:
                case 7680: {
                    // Base codes map straight to tableNames[code >> 8] with no grouping, having or
                    // limit.
                    return db.query(tableNames[tableIndex], projection, selection, selectionArgs, null, null, sortOrder);
                }

                // The "#" segment becomes the LIMIT: "im/limit/20" returns at most 20 rows of
                // IMMsg.
                case 2817: {
                    return db.query("IMMsg", projection,
                            selection, selectionArgs, null, null, sortOrder, uri.getLastPathSegment());
                }

                case 2827: {
                    return db.query("IMMailBox", projection,
                            selection, selectionArgs, null, null, sortOrder, uri.getLastPathSegment());
                }

                case 2824: {
                    return db.query("IMMailBox", projection,
                            selection, selectionArgs, null, null, sortOrder);
                }

                // The last segment is passed as the GROUP BY clause, so "im/gb/cId" groups IMMsg
                // rows by cId.
                case 2828: {
                    return db.query("IMMsg", projection,
                            selection, selectionArgs, uri.getLastPathSegment(), null, sortOrder);
                }

                case 2829: {
                    return db.query("IMMsgLive", projection,
                            selection, selectionArgs, null, null, sortOrder);
                }
                case 2830: {
                    return db.query("IMMsgLive", projection,
                            selection, selectionArgs, null, null, sortOrder, uri.getLastPathSegment());
                }

                case 2818:
                case 2819:
                case 2822:
                case 2823:
                case 2825:
                case 2826: {

                    String table = null;
                    String shortTitle = null;
                    String limit = null;
                    if (uriCode != 2818 && uriCode != 2825) {
                        List<String> paths = uri.getPathSegments();
                        int size = paths.size();
                        if (uriCode == 2819) {
                            limit = paths.get(size - 1);
                        } else if (uriCode == 2822) {
                            shortTitle = paths.get(size - 1);
                        } else if (uriCode == 2826) {
                            limit = paths.get(size - 1);
                        } else {
                            limit = paths.get(size - 1);
                            shortTitle = paths.get(size - 3);
                        }
                    }

                    // A per-item key that yields no table name, or whose table does not exist,
                    // returns null rather than an empty join.
                    if (shortTitle != null) {
                        table = IMManager.getShortKey(shortTitle);
                        if (table == null || !hasTable(db, table)) {
                            return null;
                        }
                    }

                    // Without a per-item key, the mail-box codes (2825, 2826) read IMMailBox and
                    // the rest read IMMsg.
                    if (table == null) {
                        if (uriCode == 2825 || uriCode == 2826) {
                            table = "IMMailBox";
                        } else {
                            table = "IMMsg";
                        }
                    }

                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    // Whichever table was chosen is aliased as IMMsg, so the join condition and
                    // the caller's projection and selection can name IMMsg columns for all six
                    // codes.
                    builder.setTables(String.format("%1$s AS IMMsg " +
                                    "LEFT JOIN " +
                                    "AttachmentIm AS Attachment " +
                                    "ON Attachment.msgId=IMMsg.msgId AND Attachment.userId=IMMsg.userId",
                            table));

                    return builder.query(db, projection, selection, selectionArgs,
                            null, null, sortOrder, limit);
                }

                // Same path reading as above without the join: "im/gno/X/limit/20" takes limit
                // from the last segment and X from size - 3, while "im/gno/X" has no limit.
                case 2820:
                case 2821: {
                    List<String> paths = uri.getPathSegments();
                    final int size = paths.size();
                    String shortTitle;
                    String limit;
                    if (uriCode == 2821) {
                        limit = paths.get(size - 1);
                        shortTitle = paths.get(size - 3);
                    } else {
                        shortTitle = paths.get(size - 1);
                        limit = null;
                    }
                    final String table = IMManager.getShortKey(shortTitle);
                    if (table == null || !hasTable(db, table)) {
                        return null;
                    }
                    return db.query(table, projection, selection, selectionArgs,
                            null, null, sortOrder, limit);
                }

                // Joins each IMSession row to one message per conversation: the subquery orders
                // the user's messages by cId, rTime and _id, then groups by cId, and its msgId is
                // joined back to IMMsg for the full row. The subquery's "userId=?" appears in
                // FROM, before the caller's WHERE, so selectionArgs must begin with that user id,
                // followed by the arguments for selection.
                case 2562: {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("IMSession" +
                            " LEFT JOIN " +
                            "(SELECT msgId,cId FROM (SELECT msgId,cId FROM IMMsg" +
                            " WHERE userId=? ORDER BY cId,rTime ASC,_id ASC) GROUP BY cId) A " +
                            "ON A.cId=wuId " +
                            "LEFT JOIN " +
                            "IMMsg" +
                            " ON IMMsg.msgId=A.msgId AND IMMsg.userId=IMSession.userId");
                    return builder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                }
                // Same shape as the join above but reading IMMailBox, aliased as IMMsg; the first
                // selection argument again binds the subquery's userId placeholder.
                case 2563: {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("IMSession" +
                            " LEFT JOIN " +
                            "(SELECT msgId,cId FROM (SELECT msgId,cId FROM IMMailBox" +
                            " WHERE userId=? ORDER BY cId,rTime ASC,_id ASC) GROUP BY cId) A " +
                            "ON A.cId=wuId " +
                            "LEFT JOIN " +
                            "IMMailBox AS IMMsg" +
                            " ON IMMsg.msgId=A.msgId AND IMMsg.userId=IMSession.userId");
                    return builder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                }
                // Lists MGroup rows with the GroupRelation row whose gNo equals the group number,
                // whose pId equals its own userId and whose userId matches the group's userId;
                // groups without such a relation still appear with null relation columns.
                case 513: {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("MGroup" +
                            " LEFT JOIN " +
                            "GroupRelation" +
                            " ON " +
                            "GroupRelation.gNo" +
                            "=" +
                            "MGroup.number" +
                            " AND " +
                            "GroupRelation.pId" +
                            "=" +
                            "GroupRelation.userId" +
                            " AND " +
                            "GroupRelation.userId" +
                            "=" +
                            "MGroup.userId");
                    return builder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                }
                // Each GroupAppRelation row is extended with the App row of the same type and
                // userId; relations without a matching App keep null App columns.
                case 2049: {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("GroupAppRelation" +
                            " LEFT JOIN " +
                            "App" +
                            " ON " +
                            "App.type" +
                            "=" +
                            "GroupAppRelation.type" +
                            " AND " +
                            "App.userId" +
                            "=" +
                            "GroupAppRelation.userId");
                    return builder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                }

                case 1026: {
                    return db.query("Message_PS", projection, selection, selectionArgs, null, null, sortOrder);
                }
                case 1027: {
                    return db.query("Message_SUB", projection, selection, selectionArgs, null, null, sortOrder);
                }
                case 1025: {
                    final String tableName = MessageManager.shortMessageTitle(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                    return null;
                }
                case 1281: {
                    return db.query("AttachmentIm", projection, selection, selectionArgs, null, null, sortOrder);
                }
                case 1282: {
                    return db.query("AttachmentCourse", projection, selection, selectionArgs, null, null, sortOrder);
                }
                case 1283: {
                    return db.query("AttachmentCCourse", projection, selection, selectionArgs, null, null, sortOrder);
                }
                // Attachment rows are joined to the per-item message table named from the last
                // segment, on msgId and userId; the join is skipped entirely (null result) when
                // that table does not exist.
                case 1284: {
                    final String tableName = MessageManager.shortMessageTitle(uri.getLastPathSegment());
                    if (tableName == null || !hasTable(db, tableName)) {
                        return null;
                    }
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("Attachment LEFT JOIN " + tableName
                            + " ON Attachment.msgId=" + tableName
                            + ".msgId AND Attachment.userId=" + tableName
                            + ".userId");
                    return builder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder);
                }
                case 1537: {
                    return db.query("ReplyCourse", projection, selection, selectionArgs, null, null, sortOrder);
                }
                case 1538: {
                    return db.query("ReplyCCourse", projection, selection, selectionArgs, null, null, sortOrder);
                }
                case 1539: {
                    final String tableName = MessageManager.buildReplyTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                    return null;
                }
                case 1540: {
                    return db.query("ReplyVideoMeeting", projection, selection, selectionArgs, null, null, sortOrder);
                }
                case 1793: {
                    final String tableName = MessageManager.buildMemberTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                    return null;
                }
                case 3073: {
                    final String tableName = MessageManager.buildPraiseTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                    return null;
                }
                case 3329: {
                    final String tableName = MessageManager.buildNotifyTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                    return null;
                }
                case 3841: {
                    final String tableName = CourseManager.buildCourseMessageTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                    return null;
                }
                case 4097: {
                    final String tableName = CourseMessageManager.buildCourseMessageKey(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                    return null;
                }

                // Groups Unread rows by gno and type and keeps only groups with C_COUNT > 0;
                // C_COUNT is not computed here, so the projection or the table must supply a
                // column by that name.
                case 3585: {
                    return db.query("Unread", projection, selection, selectionArgs, "gno,type", "C_COUNT>0",
                            sortOrder);
                }
                // The last segment is the GROUP BY clause and the caller's sortOrder is ignored
                // for this code.
                case 3588: {
                    return db.query("Unread", projection, selection, selectionArgs,
                            uri.getLastPathSegment(), null, null);
                }
                case 3589: {
                    return db.query("Unread", projection, selection, selectionArgs, "gno", null, sortOrder);
                }

                // Projection, selection and sort order are ignored; the last segment alone is
                // passed to DBUtil.queryTablesLike.
                case 39168:
                    return DBUtil.queryTablesLike(db, uri.getLastPathSegment());

                case 4353: {
                    return db.query("MsgCacheSearch", projection,
                            selection, selectionArgs, null, null, sortOrder);
                }

                default: {
                    throw new UnknownUriException("Unknown URI: " + uri);
                }
            }
        } catch (UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            FileLogger.errorWithThrowable("MGProvider",
                    String.format("Query error/uri:%s, selection:%s, selectionArgs:%s"
                            , uri
                            , selection
                            , selectionArgs != null ? Arrays.toString(selectionArgs) : "")
                    , e);
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        final int uriCode = uriMatcher.match(uri);
        final int tableIndex = uriCode >> 8;
        int rowUpdated = 0;
        final boolean noNotification;
        if (values.containsKey("d'n")) {
            noNotification = values.getAsBoolean("d'n");
            values.remove("d'n");
        } else {
            noNotification = false;
        }
        try {
            switch (uriCode) {
                case 0:
                case 256:
                case 512:
                case 768:
                case 1024:
                case 1280:
                case 1536:
                case 1792:
                case 2048:
                case 2304:
                case 2560:
                case 2816:
                case 3072:
                case 3328:
                case 3584:
                // 3586 ("ur/ius") is in this list, so it updates tableNames[3586 >> 8] =
                // tableNames[14] = "Unread" just like the base code.
                case 3586:
                case 4352:
                case 4864:
                case 5120:
                case 5376:
                case 5632:
                case 5888:
                case 6144:
                case 6400:
                case 6656:
                case 6912:
                case 7168:
                case 7424:
                case 7680: {
                    rowUpdated = db.update(tableNames[tableIndex], values, selection, selectionArgs);
                    break;
                }
                case 3073: {
                    String tableName = MessageManager.buildPraiseTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {

                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }
                case 3329: {
                    final String tableName = MessageManager.buildNotifyTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }
                case 3841: {
                    String tableName = CourseManager.buildCourseMessageTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }
                case 4097: {
                    String tableName = CourseMessageManager.buildCourseMessageKey(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }
                case 1539: {
                    String tableName = MessageManager.buildReplyTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {

                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }
                case 1537:
                    rowUpdated = db.update("ReplyCourse", values, selection, selectionArgs);
                    break;

                case 1538:
                    rowUpdated = db.update("ReplyCCourse", values, selection, selectionArgs);
                    break;

                case 1540:
                    rowUpdated = db.update("ReplyVideoMeeting", values, selection, selectionArgs);
                    break;

                case 1026:
                    rowUpdated = db.update("Message_PS", values, selection, selectionArgs);
                    break;

                case 1027:
                    rowUpdated = db.update("Message_SUB", values, selection, selectionArgs);
                    break;

                case 1281:
                    rowUpdated = db.update("AttachmentIm", values, selection, selectionArgs);
                    break;

                case 1282:
                    rowUpdated = db.update("AttachmentCourse", values, selection, selectionArgs);
                    break;

                case 1283:
                    rowUpdated = db.update("AttachmentCCourse", values, selection, selectionArgs);
                    break;

                case 1793: {
                    String tableName = MessageManager.buildMemberTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {

                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }
                case 1025: {
                    final String tableName = MessageManager.shortMessageTitle(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }

                case 3590: {
                    rowUpdated = db.update("Unread", values, selection, selectionArgs);
                    break;
                }

                case 2564: {
                    rowUpdated = db.update("IMSession", values, selection, selectionArgs);
                    break;
                }

                // Update-or-insert on Unread. When no row matches, the same values are inserted
                // through insert, which sends its own notification because the "d'n" key was
                // already removed; rowUpdated stays 0, so this call returns 0 and does not notify
                // on its own URI.
                case 3587: {
                    rowUpdated = db.update("Unread", values, selection, selectionArgs);
                    if (rowUpdated < 1) {
                        insert(ClassTreeContract.UrUris.urUri, values);
                    }
                    break;
                }

                case 2561: {
                    // only the modification time is updated; a missing session is inserted whole
                    final ContentValues timeValues = new ContentValues(1);
                    timeValues.put("mTime", values.getAsLong("mTime"));
                    rowUpdated = db.update("IMSession", timeValues, selection, selectionArgs);
                    if (rowUpdated < 1) {
                        // A new session starts with creation time equal to its modification time,
                        // e.g. mTime 1000 gives cTime 1000, before the full values go through
                        // insert.
                        values.put("cTime", values.getAsLong("mTime"));
                        insert(ClassTreeContract.IsUris.isUri, values);
                    }
                    break;
                }
                // Update-or-insert written directly against tableNames[18] = "PersonMemoInfo"; a
                // successful insert sets rowUpdated to 1 so the change is reported and observers
                // are notified.
                case 4608: {
                    rowUpdated = db.update(tableNames[tableIndex], values, selection, selectionArgs);
                    if (rowUpdated < 1) {
                        if (db.insert(tableNames[tableIndex], null, values) > 0) {
                            rowUpdated = 1;
                        }
                    }
                    break;
                }
                case 2820: {
                    final String tableName = IMManager.getShortKey(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowUpdated = db.update(tableName, values, selection, selectionArgs);
                    }
                    break;
                }
                case 2824: {
                    rowUpdated = db.update("IMMailBox", values, selection, selectionArgs);
                    break;
                }
                case 2829: {
                    rowUpdated = db.update("IMMsgLive", values, selection, selectionArgs);
                    break;
                }
                case 4353:
                    rowUpdated = db.update("MsgCacheSearch", values, selection, selectionArgs);
                    break;
                default: {
                    throw new UnknownUriException("Unknown URI: " + uri);
                }
            }
        } catch (UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            final String message = String.format("Update error/uri:%s, selection:%s, selectionArgs:%s"
                    , uri
                    , selection
                    , selectionArgs != null ? Arrays.toString(selectionArgs) : "");
            FileLogger.errorWithThrowable("MGProvider", message, e);
            final RuntimeException wrapped = new RuntimeException(StringUtils.concat(message, "\n", e.getMessage()));
            wrapped.setStackTrace(e.getStackTrace());
            throw wrapped;
        }
        // Only a nonzero change count notifies, so an update that matched nothing sends no
        // notification.
        if (rowUpdated > 0 && !noNotification) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowUpdated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        final int uriCode = uriMatcher.match(uri);
        final int tableIndex = uriCode >> 8;
        int rowDeleted = 0;
        final boolean noNotification;
        // a trailing "d'n" selection argument asks not to notify observers and is stripped
        if (selectionArgs != null && selectionArgs.length > 0 && "d'n".equals(selectionArgs[selectionArgs.length - 1])) {
            // Example: ["5", "d'n"] becomes ["5"], and ["d'n"] alone becomes null. The selection
            // must not contain a placeholder for the marker, since it is removed before SQLite
            // binds the arguments.
            int len = selectionArgs.length - 1;
            noNotification = true;
            if (len > 0) {
                String[] newArgs = new String[len];
                System.arraycopy(selectionArgs, 0, newArgs, 0, len);
                selectionArgs = newArgs;
            } else {
                selectionArgs = null;
            }
        } else {
            noNotification = false;
        }

        try {
            switch (uriCode) {
                case 0:
                case 256:
                case 512:
                case 768:
                case 1024:
                case 1280:
                case 1536:
                case 1792:
                case 2048:
                case 2304:
                case 2560:
                case 2816:
                case 3072:
                case 3328:
                case 3584:
                case 3840:
                case 4096:
                case 4352:
                case 4608:
                case 4864:
                case 5120:
                case 5376:
                case 5632:
                case 5888:
                case 6144:
                case 6400:
                case 6656:
                case 6912:
                case 7168:
                case 7424:
                case 7680: {
                    // Base codes delete from tableNames[code >> 8]; a null selection deletes every
                    // row of that table.
                    rowDeleted = db.delete(tableNames[tableIndex], selection, selectionArgs);
                    break;
                }
                case 3329: {
                    final String tableName = MessageManager.buildNotifyTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 3841: {
                    String tableName = CourseManager.buildCourseMessageTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 4097: {
                    String tableName = CourseMessageManager.buildCourseMessageKey(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 3073: {
                    final String tableName = MessageManager.buildPraiseTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                // Only the plain per-item IM code is deletable; the limit, join and group codes
                // have no case here and throw UnknownUriException.
                case 2820: {
                    final String tableName = IMManager.getShortKey(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 2824: {
                    rowDeleted = db.delete("IMMailBox", selection, selectionArgs);
                    break;
                }
                case 2829: {
                    rowDeleted = db.delete("IMMsgLive", selection, selectionArgs);
                    break;
                }
                case 1026: {
                    rowDeleted = db.delete("Message_PS", selection, selectionArgs);
                    break;
                }
                case 1027: {
                    rowDeleted = db.delete("Message_SUB", selection, selectionArgs);
                    break;
                }
                case 1025: {
                    final String tableName = MessageManager.shortMessageTitle(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {

                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 1281: {
                    rowDeleted = db.delete("AttachmentIm", selection, selectionArgs);
                    break;
                }
                case 1282: {
                    rowDeleted = db.delete("AttachmentCourse", selection, selectionArgs);
                    break;
                }
                case 1283: {
                    rowDeleted = db.delete("AttachmentCCourse", selection, selectionArgs);
                    break;
                }
                case 1537: {
                    rowDeleted = db.delete("ReplyCourse", selection, selectionArgs);
                    break;
                }
                case 1538: {
                    rowDeleted = db.delete("ReplyCCourse", selection, selectionArgs);
                    break;
                }
                case 1539: {
                    final String tableName = MessageManager.buildReplyTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 1540: {
                    rowDeleted = db.delete("ReplyVideoMeeting", selection, selectionArgs);
                    break;
                }
                case 1793: {
                    String tableName = MessageManager.buildMemberTag(uri.getLastPathSegment());
                    if (tableName != null && hasTable(db, tableName)) {
                        rowDeleted = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 4353: {
                    rowDeleted = db.delete("MsgCacheSearch", selection, selectionArgs);
                    break;
                }

                default: {
                    throw new UnknownUriException("Unknown URI: " + uri);
                }
            }
        } catch (UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            final String message = String.format("Delete error/uri:%s, selection:%s, selectionArgs:%s"
                    , uri
                    , selection
                    , selectionArgs != null ? Arrays.toString(selectionArgs) : "");
            FileLogger.errorWithThrowable("MGProvider", message, e);
            // The wrapped exception's message includes the selection and arguments, after the
            // "d'n" marker has been stripped.
            final RuntimeException wrapped = new RuntimeException(StringUtils.concat(message, "\n", e.getMessage()));
            wrapped.setStackTrace(e.getStackTrace());
            throw wrapped;
        }
        // The marker only suppresses notification; the rows are deleted either way.
        if ((rowDeleted > 0) && !noNotification) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowDeleted;
    }


}
