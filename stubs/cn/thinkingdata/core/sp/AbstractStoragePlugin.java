// Stand-in for the core library of the SDK's maker (not part of this project).
// A SharedPreferences file whose values live in typed storages; a subclass maps an int type to
// its storage, and save/get go through that storage.
package cn.thinkingdata.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public abstract class AbstractStoragePlugin {
    public final Future<SharedPreferences> storedSharedPrefs;

    /** Opens the preferences file of the given name, then calls createStorage(context). */
    public AbstractStoragePlugin(Context context, String name) {
        this.storedSharedPrefs = CompletableFuture.completedFuture(
                context.getSharedPreferences(name, Context.MODE_PRIVATE));
        createStorage(context);
    }

    /** Builds the storages over storedSharedPrefs; called by the constructor. */
    public abstract void createStorage(Context context);

    /** The storage for the type, or null for an unknown type. */
    public abstract <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int type);

    /** Stores the value in the storage of the type; an unknown type is ignored. */
    public <T> void save(int type, T value) {
        SharedPreferencesStorage<T> storage = getSharePreferenceStorage(type);
        if (storage != null) {
            storage.put(value);
        }
    }

    /** The value (or the storage's default) of the type; null for an unknown type. */
    public <T> T get(int type) {
        SharedPreferencesStorage<T> storage = getSharePreferenceStorage(type);
        return storage == null ? null : storage.get();
    }
}
