package cn.soldalix.groups.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

/**
 * 数据库的一些工具类
 */
public final class DBUtil {

    /**
     * 修改表名
     * @param db 数据库
     * @param oldName 原来的表名
     * @param newName 现在的表名
     */
    public static void renameTable(SQLiteDatabase db, String oldName, String newName) {
        if (DBUtil.tableExists(db, oldName)) {
            // Names are inserted unquoted, so they must be plain SQL identifiers.
            db.execSQL(String.format("ALTER TABLE %1$s RENAME TO %2$s", oldName, newName));
        }
    }

    /**
     * 添加一列（列已存在时不处理）
     * @param db 数据库
     * @param tableName 表名
     * @param columnName 列名
     * @param type 类型
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String type) {
        // Relies on columnExists, which reads the text of the CREATE statement.
        if (!DBUtil.columnExists(db, tableName, columnName)) {
            db.execSQL(String.format("ALTER TABLE %1$s ADD COLUMN %2$s %3$s", tableName, columnName, type));
        }
    }

    /**
     * 指定的表是否存在
     * @param db 数据库
     * @param tableName 表名
     * @return 表存在时返回 true，表名为空时返回 false
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        // An empty name returns false without running a query.
        if (StringUtils.isEmpty(tableName)) {
            return false;
        }

        String sql = "SELECT * FROM sqlite_master WHERE type='table' AND name=?";
        Cursor cursor = db.rawQuery(sql, new String[]{tableName});
        if (null == cursor) {
            FileLogger.error("DBUtil", "cursor is Null when checkTableExisted.");
            throw new RuntimeException("cursor is Null when checkTableExisted.");
        }
        boolean exists = cursor.getCount() > 0;
        FileLogger.debug("DBUtil", String.format("Check [table:%s] existed: %s", tableName, exists));
        cursor.close();
        return exists;
    }

    /**
     * 删除表
     * @param db 数据库
     * @param tableName 表名
     */
    public static void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", tableName));
    }

    /**
     * 指定表的指定列是否存在
     * @param db 数据库
     * @param tableName 表名
     * @param columnName 列名
     * @return 列存在时返回 true
     */
    public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        // Matches the stored CREATE text, not the actual columns: the name must follow a comma and
        // be followed by a space. In "CREATE TABLE t (_id INTEGER, title TEXT)", "title" matches
        // but the first column "_id" does not. LIKE ignores ASCII case and treats "_" in a name as
        // any single character.
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=? AND (sql LIKE ? OR sql LIKE ?)";
        Cursor cursor = db.rawQuery(sql,new String[]{
                tableName, String.format("%%,%s %%", columnName), String.format("%%, %s %%", columnName)
        });

        if (null == cursor) {
            FileLogger.error("DBUtil", "cursor can't be Null when addColumn.");
            throw new RuntimeException("cursor can't be Null when addColumn.");
        }

        boolean exist = cursor.getCount() > 0;

        FileLogger.debug("DBUtil", String.format("Check column[table:%s, name:%s] existed: %s", tableName, columnName, exist));
        cursor.close();
        return exist;
    }

    /**
     * 查询类似的表
     * @param database 数据库
     * @param prefix 表名开头
     * @return 包含所有表名的一列
     */
    public static Cursor queryTablesLike(SQLiteDatabase database, String prefix) {
        // "%" and "_" in prefix act as wildcards, and the caller must close the returned cursor.
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?";
        return database.rawQuery(sql, new String[]{
                String.format("%s%%", prefix)
        });
    }

    /**
     * 创建索引
     * @param db 数据库
     * @param tableName 表名
     * @param columnName 列名
     */
    public static void createIndex(SQLiteDatabase db, String tableName, String columnName){
        // Uses the uptime clock, so wall-clock changes don't distort the measured cost.
        long start = SystemClock.uptimeMillis();
        // The index is named table_column. IF NOT EXISTS skips creation whenever an index with
        // that name already exists, whatever its columns.
        String sql = String.format("CREATE INDEX IF NOT EXISTS %1$s_%2$s ON %1$s(%2$s)", tableName, columnName);
        db.execSQL(sql);
        long cost = SystemClock.uptimeMillis() - start;
        FileLogger.debug("DBUtil", String.format("createIndex %1$s_%2$s cost %3$dms", tableName, columnName, cost));
    }
}
