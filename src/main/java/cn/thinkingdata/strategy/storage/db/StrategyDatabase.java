/*
 * Keeps strategy tasks, recorded events and task trigger times in a local SQLite file, split by
 * app ID and client ID, and guards that file against outside changes. Every successful write
 * hashes the file's last-modified time with a salt and saves the digest in shared preferences. The
 * task and event reads first call isStale, which recomputes the digest; on a mismatch it closes
 * and deletes the file, clears the digest and schedules a task refresh through the listener.
 * getInstance then builds a fresh helper once the file is gone. Failures are caught and printed,
 * so callers get empty or partial results instead of exceptions.
 */
package cn.thinkingdata.strategy.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.core.task.TaskRefreshRunnable;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategySpStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class StrategyDatabase extends SQLiteOpenHelper {
    /**
     * One row per task; raw_data holds the ZipUtils.gzip form of the task data, which queryTasks
     * reverses with unGzip.
     */
    public static final String CREATE_TASK_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL,%s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NULL)", "t_task", "id", "app_id", "client_uid", "task_id", "raw_data", "task_version");

    /**
     * num stores the record's score, and event_time is stamped by insertEvent and drives both the
     * range filter in queryEvents and the trim order in trimEvents.
     */
    public static final String CREATE_EVENT_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL,%s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT NULL, %s INTEGER NOT NULL, %s INTEGER NULL)", "t_event", "id", "app_id", "client_uid", "task_id", "trigger_id", "key", "event", "num", "event_time");

    public static final String CREATE_TASK_TRIGGER_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL,%s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL)", "t_task_trigger", "id", "app_id", "client_uid", "task_id", "trigger_time");

    /**
     * Rows here are keyed by push_id and channel_id rather than by client ID.
     */
    public static final String CREATE_CHANNEL_TRIGGER_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL,%s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL)", "t_channel_trigger", "id", "app_id", "push_id", "channel_id", "trigger_time");

    /**
     * Cached helper, replaced by getInstance when it is null or when its database file has
     * disappeared.
     */
    public static StrategyDatabase instance;

    /**
     * Typed as DatabaseCallback but cast to TaskManager.TaskModifyListener in isStale; values set
     * through setListener always have that type.
     */
    public static DatabaseCallback listener;

    /**
     * Path of the database file, overwritten by each constructor call; the existence check and
     * modify-time digests read it.
     */
    public static File dbFile;

    /**
     * Has no methods; it only serves as the declared type of the listener field.
     */
    public interface DatabaseCallback {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TASK_TABLE);
        db.execSQL(CREATE_EVENT_TABLE);
        db.execSQL(CREATE_TASK_TRIGGER_TABLE);
        db.execSQL(CREATE_CHANNEL_TRIGGER_TABLE);
        // Stores a digest for the newly created file so the next isStale call has a baseline to
        // compare against.
        recordModifyTime();
    }

    /**
     * The helper is always built with version 1, so no upgrade steps exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static StrategyDatabase getInstance() {
        // A file deleted by isStale leaves a closed helper behind, so a new one is built; the file
        // itself is recreated lazily on the next getReadable/WritableDatabase call, which runs
        // onCreate.
        if (instance == null || (dbFile != null && !dbFile.exists())) {
            instance = new StrategyDatabase(TDStrategy.mContext);
        }
        return instance;
    }

    // Deletes the database file when its modify time no longer matches the stored digest
    public boolean isStale() {
        try {
            if (dbFile != null && dbFile.exists()) {
                long newModifyTime = dbFile.lastModified();
                // The millisecond time is turned into a string before hashing, e.g. a time of 5000
                // is hashed as hashWithSalt("5000"), the same way recordModifyTime does it.
                String currentDigest = RuleUtils.hashWithSalt(newModifyTime + "");
                SharedPreferences preferences = StrategySpStore.getInstance().sharedPreferences;
                String storedDigest;
                // Missing preferences are treated like an empty stored digest.
                if (preferences == null) {
                    storedDigest = "";
                } else {
                    storedDigest = preferences.getString("td_modify_time", "");
                }

                // With no baseline the current digest is adopted and the file counts as fresh, so
                // the first check after the digest is cleared always passes.
                if (TextUtils.isEmpty(storedDigest)) {
                    StrategySpStore.getInstance().putString("td_modify_time", currentDigest);
                    return false;
                }

                // Any change to the file that did not go through recordModifyTime moves its modify
                // time away from the stored digest and marks it stale.
                boolean isStale = !TextUtils.equals(currentDigest, storedDigest);

                if (isStale) {
                    // Closing first releases open connections before the file is removed.
                    close();
                    dbFile.delete();
                    // Clearing the digest lets the recreated file set a new baseline instead of
                    // being judged stale again.
                    StrategySpStore.getInstance().putString("td_modify_time", "");

                    if (listener != null) {
                        // The refresh runs on TaskExecutor, so it happens asynchronously after the
                        // local data is gone.
                        TaskManager taskManager = ((TaskManager.TaskModifyListener) listener).getTaskManager();
                        TaskExecutor.getInstance().execute(new TaskRefreshRunnable(taskManager));
                    }
                }

                return isStale;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the file is absent or an exception was thrown; both count as not stale.
        return false;
    }

    public StrategyDatabase(Context context) {
        super(context, "td_strategy.db", null, 1);
        dbFile = context.getDatabasePath("td_strategy.db");
    }

    public static void setListener(TaskManager.TaskModifyListener listener) {
        StrategyDatabase.listener = listener;
    }

    public static void recordModifyTime() {
        try {
            if (dbFile != null && dbFile.exists()) {
                long newModifyTime = dbFile.lastModified();
                // Called after each successful write so this helper's own changes are not later
                // mistaken for outside ones.
                StrategySpStore.getInstance().putString("td_modify_time", RuleUtils.hashWithSalt(newModifyTime + ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertTask(TaskRecord tr) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("app_id", tr.appID);
            cv.put("client_uid", tr.clientUDID);
            cv.put("task_id", tr.taskID);
            cv.put("raw_data", ZipUtils.gzip(tr.rawData));
            cv.put("task_version", tr.version);

            // insert returns the new row id or -1 on failure, so only a real insert refreshes the
            // digest.
            if (db.insert("t_task", null, cv) > 0) {
                recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTask(TaskRecord tr) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("raw_data", ZipUtils.gzip(tr.rawData));
            cv.put("task_version", tr.version);

            // Only existing rows matching all three keys are changed; with no match nothing is
            // inserted and the digest is left as is.
            if (db.update("t_task", cv, "app_id=? AND client_uid=?  AND task_id=?", new String[]{tr.appID, tr.clientUDID, tr.taskID}) > 0) {
                recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteTasksByTask(String appID, String clientUDID, String taskID) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db.delete("t_task", "app_id=? AND client_uid=? AND task_id=?", new String[]{appID, clientUDID, taskID}) > 0) {
                recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps the newest 900 rows once more than 1000 are stored
    public void trimTasks() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t_task", null);
            cursor.moveToFirst();
            // Example: with 1250 rows, nums is 1250, the limit below becomes 350, and after
            // deleting those 350 rows 900 remain.
            long nums = cursor.getInt(0);
            cursor.close();

            if (nums > 1000) {
                SQLiteDatabase writeDb = getWritableDatabase();
                int keepRows = 900;
                // Ordering by ascending id picks the earliest inserted rows.
                String sql = "(SELECT id FROM t_task ORDER BY id ASC LIMIT " + (nums - keepRows) + ")";

                if (writeDb.delete("t_task", "id IN " + sql, null) > 0) {
                    recordModifyTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertEvent(EventRecord er) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("app_id", er.appID);
            cv.put("client_uid", er.clientUDID);
            cv.put("task_id", er.taskID);
            cv.put("trigger_id", er.triggerID);
            cv.put("key", er.key);
            cv.put("num", er.score);
            cv.put("event", er.event);
            // The time comes from Clock.now at insert, not from the record.
            cv.put("event_time", Clock.now());

            SQLiteDatabase db = getWritableDatabase();

            if (db.insert("t_event", null, cv) > 0) {
                recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteEventsByTask(String appID, String clientUDID, String taskID) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db.delete("t_event", "app_id=? AND client_uid=? AND task_id=?", new String[]{appID, clientUDID, taskID}) > 0) {
                recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One placeholder is built per id so the ids are passed as bound arguments; their count must
     * match the placeholders.
     */
    public void deleteEventsByIds(List<String> ids) {
        try {
            String[] placeholders = new String[ids.size()];
            Arrays.fill(placeholders, "?");
            String commaSeparatedPlaceholders = TextUtils.join(",", placeholders);
            SQLiteDatabase db = getWritableDatabase();
            // The delete counts only rows that exist, so ids already removed are ignored.
            if (db.delete("t_event", "id IN (" + commaSeparatedPlaceholders + ")", ids.toArray(new String[0])) > 0) {
                recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trimEvents() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t_event", null);
            cursor.moveToFirst();
            long nums = cursor.getInt(0);
            cursor.close();

            if (nums > 1000) {
                SQLiteDatabase writeDb = getWritableDatabase();
                int keepRows = 900;
                // Unlike trimTasks, events are dropped by oldest event_time rather than by lowest
                // id.
                String sql = "(SELECT id FROM t_event ORDER BY event_time ASC LIMIT " + (nums - keepRows) + ")";

                if (writeDb.delete("t_event", "id IN " + sql, null) > 0) {
                    recordModifyTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<EventRecord> queryEvents(final EventRecord filter, final long from, final long to) {
        // A stale file has just been deleted by isStale, so an empty list is returned without
        // querying.
        if (isStale()) {
            return new ArrayList<>();
        }

        Cursor cursor = null;
        ArrayList<EventRecord> result = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Both time bounds are inclusive and results come newest first; the numeric arguments
            // are bound as strings.
            cursor = db.rawQuery("SELECT * FROM t_event WHERE app_id=? AND client_uid=?  AND task_id=?  AND trigger_id=?  AND event_time>=?  AND event_time<=? ORDER BY event_time DESC", new String[]{filter.appID, filter.clientUDID, filter.taskID, filter.triggerID + "", from + "", to + ""});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final EventRecord evt = new EventRecord();
                    // Column indexes are looked up by name for each row, so the code does not
                    // depend on the column order of SELECT *.
                    evt.id = cursor.getLong(cursor.getColumnIndex("id"));
                    evt.appID = cursor.getString(cursor.getColumnIndex("app_id"));
                    evt.clientUDID = cursor.getString(cursor.getColumnIndex("client_uid"));
                    evt.taskID = cursor.getString(cursor.getColumnIndex("task_id"));
                    evt.triggerID = cursor.getInt(cursor.getColumnIndex("trigger_id"));
                    evt.key = cursor.getString(cursor.getColumnIndex("key"));
                    evt.score = cursor.getInt(cursor.getColumnIndex("num"));
                    evt.event = cursor.getString(cursor.getColumnIndex("event"));
                    result.add(evt);
                }
            }
        } catch (Exception e) {
            // If a row fails mid-loop, the rows read so far are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public HashMap<String, TaskRecord> queryTasks(final String appID, final String clientUDID) {
        if (isStale()) {
            return new HashMap<>();
        }

        Cursor cursor = null;
        HashMap<String, TaskRecord> result = new HashMap<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Fetches every task for the app and client pair, with no ordering.
            cursor = db.query("t_task", null, "app_id=? AND client_uid=?", new String[]{appID, clientUDID}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final TaskRecord tsk = new TaskRecord();
                    tsk.appID = cursor.getString(cursor.getColumnIndex("app_id"));
                    tsk.clientUDID = cursor.getString(cursor.getColumnIndex("client_uid"));
                    tsk.taskID = cursor.getString(cursor.getColumnIndex("task_id"));

                    tsk.rawData = ZipUtils.unGzip(cursor.getString(cursor.getColumnIndex("raw_data")));

                    tsk.version = cursor.getLong(cursor.getColumnIndex("task_version"));
                    // Results are keyed by task ID, so if two rows share a task ID the one read
                    // last wins.
                    result.put(tsk.taskID, tsk);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void deleteTaskTriggersByTask(String appID, String clientUDID, String taskID) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Removes the stored trigger times of one task for the given app and client.
            if (db.delete("t_task_trigger", "app_id=? AND client_uid=? AND task_id=?", new String[]{appID, clientUDID, taskID}) > 0) {
                recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trimTaskTriggers() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t_task_trigger", null);
            cursor.moveToFirst();
            long nums = cursor.getInt(0);
            cursor.close();

            if (nums > 1000) {
                SQLiteDatabase writeDb = getWritableDatabase();
                int keepRows = 900;
                // The rows with the earliest trigger_time are deleted first, down to 900 rows.
                String sql = "(SELECT id FROM t_task_trigger ORDER BY trigger_time ASC LIMIT " + (nums - keepRows) + ")";

                if (writeDb.delete("t_task_trigger", "id IN " + sql, null) > 0) {
                    recordModifyTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
