/*
 * Opens the same kind of SQLite database as the history helper, and its onCreate creates both the
 * playlove and playhistory tables. It offers insert, raw query and delete helpers. Insert closes
 * the database after writing. Query leaves the database open so the returned Cursor stays usable
 * until the caller closes it. Delete returns the number of rows removed and also leaves the
 * database open.
 */
package cn.pelveno.jevons.musicplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MusicLoveSQLiteHelper extends SQLiteOpenHelper {
    public MusicLoveSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    //插入
    public long insert(String table, ContentValues values) {
        SQLiteDatabase sdb = getWritableDatabase();
        long rowid = sdb.insert(table, null, values);
        sdb.close();
        return rowid;
    }
    //查询
    public Cursor query(String sql, String[] selectionArgs) {
        // The database stays open here because the caller still has to read from the cursor it
        // returns.
        SQLiteDatabase sdb = getReadableDatabase();
        Cursor cursor = sdb.rawQuery(sql, selectionArgs);
        return cursor;
    }
    //删除，返回删除的行数
    public long delete(String table, String whereClause, String[] selectionArgs) {
        SQLiteDatabase sdb = getWritableDatabase();
        // With a null whereClause every row of the table is removed, and the count reflects that.
        long count =  sdb.delete(table,whereClause,selectionArgs);
        return count;
    }
    //创建数据表
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql_love = "create table playlove(_id integer primary key autoincrement," +
                "music_id long not null)";
        db.execSQL(sql_love);
        String sql_history = "create table playhistory(_id integer primary key autoincrement," +
                "music_id long not null,playdate long not null)";
        db.execSQL(sql_history);
        Log.i("TAG","table create ok!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so raising the version keeps the tables and their data as they were.
        Log.i("TAG", "onUpgrade");
    }
}
