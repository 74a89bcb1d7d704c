// Stand-in for the core library of the SDK's maker (not part of this project).
// One value kept under one key of a SharedPreferences file, loaded on first use and cached.
package cn.thinkingdata.core.sp;

import android.content.SharedPreferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SharedPreferencesStorage<T> {
    private final Future<SharedPreferences> loadStoredPreferences;
    public final String storageKey;
    public T data;
    private boolean loaded;

    public SharedPreferencesStorage(Future<SharedPreferences> loadStoredPreferences, String storageKey) {
        this.loadStoredPreferences = loadStoredPreferences;
        this.storageKey = storageKey;
    }

    /** The value used when nothing is stored under the key. */
    public T create() {
        return null;
    }

    /** Reads the stored value into data; a missing key leaves data null (create() then applies). */
    @SuppressWarnings("unchecked")
    public void load(SharedPreferences prefs) {
        data = (T) prefs.getAll().get(storageKey);
    }

    /** Writes the value under the key. */
    public void save(SharedPreferences.Editor editor, T value) {
        if (value == null) {
            editor.remove(storageKey);
        } else if (value instanceof String) {
            editor.putString(storageKey, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(storageKey, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(storageKey, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(storageKey, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(storageKey, (Float) value);
        } else {
            editor.putString(storageKey, value.toString());
        }
        editor.apply();
    }

    /** The stored value, or create() when none is stored. */
    public synchronized T get() {
        if (!loaded) {
            load(prefs());
            loaded = true;
        }
        if (data == null) {
            data = create();
        }
        return data;
    }

    /** Keeps the value in memory and writes it to the file. */
    public synchronized void put(T value) {
        data = value;
        loaded = true;
        save(prefs().edit(), value);
    }

    private SharedPreferences prefs() {
        try {
            return loadStoredPreferences.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while opening preferences", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("cannot open preferences", e.getCause());
        }
    }
}
