package cn.thinkingdata.strategy.task;

import org.json.JSONObject;

public final class ClientValueCache {
    public static ClientValueCache instance;
    
    /**
     * Stays null until first loaded from the td_client_value preference.
     */
    public JSONObject clientValues;
}
