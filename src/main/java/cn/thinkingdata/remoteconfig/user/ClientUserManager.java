/*
 * Maps an app's account ID and distinct ID to a client user ID kept in the t_users table, creating
 * a random UUID when no row fits. getClientUserIdSync does the lookup and any insert or update on
 * the calling thread. The two getClientUserId variants run it on mPool: one returns a Future, and
 * the other passes the result to an AccountChangeTask on TaskExecutor. Database errors are logged,
 * and an ID is still returned even if its row was not written.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.core.AccountChangeCallback;
import cn.thinkingdata.remoteconfig.core.AccountChangeTask;
import cn.thinkingdata.remoteconfig.task.RejectedHandler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigAnalytics;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ClientUserManager {
  private static volatile ClientUserManager instance;
  private final Context mContext;
  private final ExecutorService mPool;

  private ClientUserManager(Context context) {
    this.mContext = context;
    // With zero core threads and an unbounded queue, ThreadPoolExecutor starts a worker only when
    // none is running, so lookups run one at a time. An idle worker exits after 10 seconds.
    this.mPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
        new RejectedHandler());
  }

  private String generateClientUserId() {
    return UUID.randomUUID().toString();
  }

  public String getClientUserIdSync(final String appId, final String accountId, final String distinctId) {
    UserRecord userRecord = null;
    // Without an account ID, only the distinct ID is looked up. For example, a first call with
    // ("a", null, "d1") inserts a row with no account and a new UUID, and later calls return that
    // UUID.
    if (TextUtils.isEmpty(accountId)) {
      UserDbHelper dbHelper = UserDbHelper.getInstance(this.mContext);

      UserRecord distinctRecord = dbHelper.findUser(appId, distinctId);

      if (distinctRecord == null) {
        String clientUserId = this.generateClientUserId();
        this.createNewUser(appId, "", distinctId, clientUserId);
        return clientUserId;
      } else {
        return distinctRecord.clientUid;
      }
    }

    UserDbHelper dbHelper = UserDbHelper.getInstance(this.mContext);
    Cursor cursor = null;

    try {
      // Only the first row matching the app and account is used.
      cursor = dbHelper.getReadableDatabase().query("t_users", null, "app_id=? AND account_id=?", new String[]{appId, accountId}, null, null, null);
      if (cursor != null && cursor.moveToNext()) {

        UserRecord entry = new UserRecord(null, null, null, null);

        entry.accountId = cursor.getString(cursor.getColumnIndex("account_id"));

        entry.distinctId = cursor.getString(cursor.getColumnIndex("distinct_id"));

        entry.clientUid = cursor.getString(cursor.getColumnIndex("client_uid"));

        userRecord = entry;

      }
    } catch (Exception e) {
      RemoteConfigLogger.logError(e.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }

    }

    UserDbHelper dbHelper1 = UserDbHelper.getInstance(this.mContext);
    UserRecord userRecordByDistinctId = dbHelper1.findUser(appId, distinctId);
    // Neither row exists, so one new row links the account, the distinct ID and a fresh UUID.
    if (userRecord == null) {
      if (userRecordByDistinctId == null) {
        String clientUserId = this.generateClientUserId();
        this.createNewUser(appId, accountId, distinctId, clientUserId);

        return clientUserId;
      } else {
        // The distinct ID's row has no account yet, so this account is written into it and its
        // existing client ID is reused.
        if (TextUtils.isEmpty(userRecordByDistinctId.accountId)) {
          UserDbHelper dbHelper2 = UserDbHelper.getInstance(this.mContext);

          try {
            SQLiteDatabase db = dbHelper2.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("account_id", accountId);
            db.update("t_users", cv, "app_id=? AND distinct_id=?", new String[]{appId, distinctId});
          } catch (Exception e) {
            RemoteConfigLogger.logError(e.getMessage());
          }

          return userRecordByDistinctId.clientUid;
        } else {
          // The distinct ID's row already belongs to another account. This account gets its own
          // row with no distinct ID and a new UUID.
          String clientUserId = this.generateClientUserId();
          this.createNewUser(appId, accountId, "", clientUserId);

          return clientUserId;
        }
      }
    } else if (userRecordByDistinctId == null) {
      // The account's row has no distinct ID, so it is filled in. Otherwise another row is added
      // that ties the new distinct ID to the same client ID.
      if (TextUtils.isEmpty(userRecord.distinctId)) {
        UserDbHelper dbHelper2 = UserDbHelper.getInstance(this.mContext);

        try {
          SQLiteDatabase db = dbHelper2.getWritableDatabase();
          ContentValues cv = new ContentValues();
          cv.put("distinct_id", distinctId);
          db.update("t_users", cv, "app_id=? AND account_id=?", new String[]{appId, accountId});
        } catch (Exception e) {
          RemoteConfigLogger.logError(e.getMessage());
        }

      } else {
        this.createNewUser(appId, userRecord.accountId, distinctId, userRecord.clientUid);
      }
    }

    // When both rows exist, the account row's client ID is returned even if the distinct row holds
    // a different one.
    return userRecord.clientUid;
  }

  public static ClientUserManager getInstance(Context context) {
    if (instance == null) {
      synchronized (ClientUserManager.class) {
        if (instance == null) {
          instance = new ClientUserManager(context);
        }
      }
    }

    return instance;
  }

  private void createNewUser(String appId, String accountId, String distinctId, String clientUid) {
    UserDbHelper userDbHelper = UserDbHelper.getInstance(this.mContext);

    try {
      ContentValues cv = new ContentValues();
      cv.put("app_id", appId);
      // Empty or null IDs are left out so the column stays NULL, which is why callers pass "" for
      // a missing ID.
      if (!TextUtils.isEmpty(accountId)) {
        cv.put("account_id", accountId);
      }

      if (!TextUtils.isEmpty(distinctId)) {
        cv.put("distinct_id", distinctId);
      }

      if (!TextUtils.isEmpty(clientUid)) {
        cv.put("client_uid", clientUid);
      }

      // update_time takes the server-corrected clock in milliseconds, not the device clock.
      cv.put("update_time", RemoteConfigAnalytics.getServerTimeMillis());
      userDbHelper.getWritableDatabase().insert("t_users", null, cv);
    } catch (Exception e) {
      RemoteConfigLogger.logError(e.getMessage());
    }

  }

  public Future<String> getClientUserId(final String appId, final String accountId, final String distinctId) {
    return this.mPool.submit(new Callable<String>() {
      @Override
      public final String call() {
        return ClientUserManager.this.getClientUserIdSync(appId, accountId, distinctId);
      }
    });
  }

  public void getClientUserId(final String appId, final String accountId, final String distinctId, final ClientUserManager.UserIdListener listener) {
    this.mPool.execute(new Runnable() {
      @Override
      public final void run() {
        String clientUserId = ClientUserManager.this.getClientUserIdSync(appId, accountId, distinctId);
        if (listener != null) {
          // The listener must be an AccountChangeCallback, or the cast throws inside the pool task
          // and no callback is made.
          AccountChangeCallback callback = (AccountChangeCallback)listener;
          TaskExecutor.getInstance().execute(new AccountChangeTask(callback, clientUserId));
        }

      }
    });
  }

  public interface UserIdListener {
  }
}
