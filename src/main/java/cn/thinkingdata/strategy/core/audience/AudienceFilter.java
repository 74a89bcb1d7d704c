/*
 * Resolves the value an audience filter compares against, and holds the rule group built from its
 * filter config. The constructor builds compositeRule from the config's "relation" and "filts"
 * entries, using the task's time zone offset. resolveValue returns the expression itself. For a
 * "client:" expression it looks the key up in the RuleContext, then in the client values stored in
 * SharedPreferences, and keeps any non-empty result in cachedValue.
 */
package cn.thinkingdata.strategy.core.audience;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.task.ClientValueCache;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategySpStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础画像组
 */
public final class AudienceFilter {
    public final ArrayList<String> filters;
    public final String expression;
    public final boolean include;
    public final Task task;
    /**
     * Set by resolveValue. A non-empty value is returned on later calls without consulting the
     * context again, while an empty one is recomputed on every call.
     */
    public String cachedValue;
    /**
     * 过滤的规则
     */
    public CompositeRule compositeRule;

    public final String resolveValue(RuleContext context) {
        if (!TextUtils.isEmpty(this.cachedValue)) {
            return cachedValue;
        }
        String res;
        if (!TextUtils.isEmpty(expression) && context != null) {
            if (!this.expression.contains("client:")) {
                res = this.expression;
            } else {
                // Example: "client:level" splits to ["client", "level"], so the key is "level".
                // "client:" yields a single part because split drops trailing empty strings, so
                // the result is "".
                String[] parts = this.expression.split(":");
                if (parts.length >= 2) {
                    boolean isEmpty = true;
                    String key = parts[1];
                    Object value = context.getValue(key);
                    if (value == null || value.toString().length() == 0) {
                        // Fall back to the locally cached client values
                        if (ClientValueCache.instance == null) {
                            ClientValueCache.instance = new ClientValueCache();
                        }
                        ClientValueCache instance = ClientValueCache.instance;
                        // The stored JSON is parsed only once per ClientValueCache instance. A
                        // missing preferences object or malformed JSON leaves an empty object, so
                        // opt returns null and the result is "".
                        if (instance.clientValues == null) {
                            try {
                                SharedPreferences preferences = StrategySpStore.getInstance().sharedPreferences;
                                instance.clientValues = new JSONObject(preferences != null ? preferences.getString("td_client_value", "{}") : "{}");
                            } catch (JSONException e) {
                                instance.clientValues = new JSONObject();
                            }
                        }
                        value = instance.clientValues.opt(key);
                    }
                    if (value != null && value.toString().length() != 0) {
                        isEmpty = false;
                    }
                    res = !isEmpty ? value.toString() : "";
                } else {
                    res = "";
                }
            }
        } else {
            res = "";
        }
        this.cachedValue = res;
        return cachedValue;
    }

    public AudienceFilter(Task task, boolean include, JSONObject config, String expression) {
        this.filters = new ArrayList<>();
        this.include = include;
        this.expression = expression;
        this.task = task;
        try {
            // If building throws, the error is printed and compositeRule stays null.
            this.compositeRule = RuleUtils.buildRuleGroupWithColumns(config.optInt("relation"), config.optJSONArray("filts"), task.timeZoneOffset, this.filters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
