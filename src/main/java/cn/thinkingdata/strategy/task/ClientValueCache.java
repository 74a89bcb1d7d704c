package cn.thinkingdata.strategy.task;

import org.json.JSONObject;

public final class ClientValueCache {
    public static ClientValueCache instance;
    
    /**
     * Stays null until RuleUtils.resolveValue first loads it from shared preferences.
     */
    public JSONObject clientValues;
}
