/*
 * SQLiteOpenHelper for td_remote_config.db, version 1, holding the t_users table of app, account,
 * distinct and client user IDs plus an update time. findUser returns the first row for an app and
 * distinct ID, or null on no match or error. getInstance shares one helper but builds a new one
 * whenever the remembered database file is missing.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.io.File;

public final class UserDbHelper extends SQLiteOpenHelper {
  /**
   * Only app_id is NOT NULL, so readers get null for any ID that was never set.
   */
  public static final String createTableSql = String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL,%s TEXT NULL,%s TEXT NULL, %s TEXT NULL, %s INTEGER NULL)", new Object[]{"t_users", "app_id", "account_id", "distinct_id", "client_uid", "update_time"});
  public static UserDbHelper instance;
  public static File databaseFile;

  public UserDbHelper(Context context) {
    super(context, "td_remote_config.db", null, 1);
    databaseFile = context.getDatabasePath("td_remote_config.db");
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    db.execSQL(createTableSql);
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public final UserRecord findUser(String appId, String distinctId) {
    Cursor cursor = null;

    try {
      cursor = this.getReadableDatabase().query("t_users", null, "app_id=? AND distinct_id=?", new String[]{appId, distinctId}, null, null, null);
      if (cursor != null && cursor.moveToNext()) {
        // Only account, distinct and client IDs are read; localUserId stays null.
        UserRecord record = new UserRecord(null, null, null, null);
        record.accountId = cursor.getString(cursor.getColumnIndex("account_id"));
        record.distinctId = cursor.getString(cursor.getColumnIndex("distinct_id"));
        record.clientUid = cursor.getString(cursor.getColumnIndex("client_uid"));
        return record;
      }
    } catch (Exception e) {
      RemoteConfigLogger.logError(e.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }

    }

    return null;
  }

  // Recreate the helper when the database file has been deleted
  public static UserDbHelper getInstance(Context context) {
    // databaseFile is static and set by each constructor, so it is null only before the first
    // helper exists. A new helper runs onCreate on its first database open, which recreates the
    // table in a fresh file.
    if (instance != null && (databaseFile == null || databaseFile.exists())) {
      return instance;
    } else {
      instance = new UserDbHelper(context);
      return instance;
    }
  }
}
