/*
 * Lazily created holder for the private td_strategy_sp preferences file, which init opens from a
 * Context. RuleUtils reads sharedPreferences directly for the td_client_value entry. Writes use
 * apply(), so they are queued asynchronously instead of being committed before the call returns.
 * getBoolean treats a missing key as true.
 */
package cn.thinkingdata.strategy.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class StrategySpStore {
    public static StrategySpStore instance;
    public SharedPreferences sharedPreferences;

    public static StrategySpStore getInstance() {
        if (instance == null) {
            instance = new StrategySpStore();
        }
        return instance;
    }

    /**
     * Until init runs, writes are ignored and getBoolean returns true.
     */
    public final void init(Context context) {
        this.sharedPreferences = context.getSharedPreferences("td_strategy_sp", Context.MODE_PRIVATE);
    }

    public final void putString(String key, String value) {
        if (this.sharedPreferences == null) {
            return;
        }
        this.sharedPreferences.edit().putString(key, value).apply();
    }

    public final void putBoolean(String key, boolean value) {
        if (this.sharedPreferences == null) {
            return;
        }
        this.sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public final boolean getBoolean(String key) {
        return this.sharedPreferences == null ? true : this.sharedPreferences.getBoolean(key, true);
    }
}
