/*
 * Helpers that turn strategy JSON into rule objects and evaluation inputs. buildRuleContext
 * flattens event parameters into a RuleContext. buildRuleGroup and buildRuleGroupWithColumns
 * recursively build composite rule trees from filter arrays. resolveValue looks up an operand in
 * the context and otherwise falls back to client values, which are read from StrategySpStore's
 * preferences and kept in ClientValueCache. The other helpers parse times and "hour:minute"
 * periods, format timestamps for logs, hash text with a salt, and turn list-like values into
 * string lists.
 */
package cn.thinkingdata.strategy.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.task.ClientValueCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RuleUtils {
    public static boolean isTypeTwoOrThree(int i) {
        return i == 2 || i == 3;
    }
    
    /**
     * The offset is parsed as a double from its string form, and a Date is used as it is. Any
     * other value must be non-null and is parsed as "yyyy-MM-dd HH:mm:ss" using that offset.
     */
    public static long parseTime(Object value, Object offset) {
        double offsetValue = 0;
        if (offset != null) {
            offsetValue = Double.parseDouble(offset.toString());
        }
        Date date = null;
        if (value instanceof Date) {
            date = (Date) value;
        } else {
            date = TimeUtil.getFormatDate(value.toString(), "yyyy-MM-dd HH:mm:ss", offsetValue);
        }
        return date.getTime();
    }
    
    /**
     * Keys inside "properties" are lowercased and lifted to the top level of the context; other
     * keys are stored unchanged. For example, {"#event_name":"login","properties":{"Level":3}}
     * sets "#event_name" to "login" and "level" to 3.
     */
    public static RuleContext buildRuleContext(JSONObject params) {
        RuleContext context = new RuleContext();
    
        try {
            Iterator<String> it = params.keys();
            
            while (it.hasNext()) {
                String key = it.next();
                Object value = params.opt(key);
                if (TextUtils.equals(key, "properties")) {
                    JSONObject properties = params.optJSONObject("properties");
                    if (properties != null) {
                        Iterator<String> itP = properties.keys();
        
                        while (itP.hasNext()) {
                            String keyP = itP.next();
                            Object valueP = properties.opt(keyP);
                            context.setValue(keyP.toLowerCase(), valueP);
                        }
                    }
                } else {
                    context.setValue(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context;
    }
    
    public static boolean isTypeThree(int i) {
        return i == 3;
    }
    
    /**
     * A fixed suffix is appended before hashing, so equal inputs always give the same digest.
     */
    public static String hashWithSalt(String text) {
        return MessageDigestUtils.calculateMD5(text + "td-strategy");
    }
    
    /**
     * A relation of 1 builds a UnitRuleGroup; any other value builds an ActivationRuleGroup.
     * Entries that carry "filterType" are nested groups built recursively from their "relation"
     * and "filts". Other entries become leaf rules. Null entries and null results are skipped, so
     * a group can come back with no rules; a null or empty array returns null.
     */
    public static CompositeRule buildRuleGroup(int relation, JSONArray filters, double timezoneOffset) {
        if (filters == null || filters.length() == 0) {
            return null;
        }
        CompositeRule compositeRule;
        if (relation == 1) {
            compositeRule = new UnitRuleGroup();
        } else {
            compositeRule = new ActivationRuleGroup();
        }
        for (int i = 0; i < filters.length(); i++) {
            JSONObject filter = filters.optJSONObject(i);
            if (filter == null) {
                continue;
            }
            Object o;
            if (filter.has("filterType")) {
                o = buildRuleGroup(filter.optInt("relation"), filter.optJSONArray("filts"), timezoneOffset);
            } else {
                o = RuleFactory.createFilterRule(filter, timezoneOffset);
            }
            if (o != null) {
                compositeRule.addRule(o);
            }
        }
        return compositeRule;
    }
    
    public static boolean isStrategyStopped(String serviceName) {
        // Passes a fixed version string together with the service name.
        return SystemConfigManager.getInstance().isStrategyStop(serviceName, "1.1.4");
    }
    
    /**
     * Only tols[1] is used, and fewer than two tokens returns null. The context is checked only
     * for names that start with "#". When the name lacks "#", or the context value is null or its
     * string form is empty, the name is looked up in the client values instead.
     */
    public static Object resolveValue(RuleContext context, String[] tols) {
        Object filterValue = null;
        if (tols != null && tols.length >= 2) {
            String prefix = tols[1];
            if (prefix.startsWith("#")) {
                filterValue = context.getValue(prefix);
            }
    
            // Fall back to the client values stored in shared preferences
            if (filterValue == null || filterValue.toString().length() == 0) {
                if (ClientValueCache.instance == null) {
                    ClientValueCache.instance = new ClientValueCache();
                }
                ClientValueCache cache = ClientValueCache.instance;
                // Client values are loaded only once. Later calls reuse the cached object and do
                // not reread the preference. Unparseable JSON becomes an empty object.
                if (cache.clientValues == null) {
                    try {
                        SharedPreferences sp = StrategySpStore.getInstance().sharedPreferences;
                        cache.clientValues = new JSONObject(sp != null ? sp.getString("td_client_value", "{}") : "{}");
                    } catch (JSONException e) {
                        cache.clientValues = new JSONObject();
                    }
                }
                filterValue = cache.clientValues.opt(prefix);
            }
        }
        
        return filterValue;
    }
    
    /**
     * Works like buildRuleGroup, but it also appends each direct leaf filter's "columnName" to
     * columns. The name is added before rule creation, so a leaf whose rule is null is still
     * recorded, and a missing name adds "". Nested groups go through buildRuleGroup, so their
     * columns are not collected. columns must be non-null whenever filters is non-empty.
     */
    public static CompositeRule buildRuleGroupWithColumns(int relation, JSONArray filters, double timezoneOffset, ArrayList columns) {
        if (filters != null && filters.length() != 0) {
            CompositeRule compositeRule;
            if (relation == 1) {
                compositeRule = new UnitRuleGroup();
            } else {
                compositeRule = new ActivationRuleGroup();
            }
    
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.optJSONObject(i);
                if (filter == null) {
                    continue;
                }
    
                Object o;
                if (filter.has("filterType")) {
                    o = buildRuleGroup(filter.optInt("relation"), filter.optJSONArray("filts"), timezoneOffset);
                    if (o == null) {
                        continue;
                    }
                } else {
                    columns.add(filter.optString("columnName"));
                    o = RuleFactory.createFilterRule(filter, timezoneOffset);
                    if (o == null) {
                        continue;
                    }
                }
    
                compositeRule.addRule(o);
            }
    
            return compositeRule;
        } else {
            return null;
        }
    }
    
    public static void parsePeriod(String period, PeriodConfig tdPeriod) {
        if (period == null) {
            return;
        }
        
        try {
            // "08:30" sets startHour 8 and startMinute 30. Any input that does not split into
            // exactly two parts leaves both fields unchanged. If the minute part fails to parse,
            // startHour has already been set.
            String[] hourAndMinute = period.split(":");
            if (hourAndMinute.length == 2) {
                tdPeriod.startHour = Integer.parseInt(hourAndMinute[0]);
                tdPeriod.startMinute = Integer.parseInt(hourAndMinute[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String formatTime(long unixTime) {
        // A readable date is produced only while debug logging is on; otherwise the raw
        // milliseconds are returned, so 1000 gives "1000".
        if (StrategyLog.debugEnabled) {
            Date date = new Date(unixTime);
            return TimeUtil.formatDate(date, "yyyy-MM-dd HH:mm:ss", null);
        } else {
            return unixTime + "";
        }
    }
    
    /**
     * Accepts a JSONArray, a List or a JSONObject[], skips null items and converts the rest with
     * toString; any other type, including null, gives an empty list.
     */
    public static ArrayList<String> toStringList(Object obj) {
        ArrayList<String> list = new ArrayList<>();
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            for (int j = 0; j < array.length(); j++) {
                Object propertyItem = array.opt(j);
                if (propertyItem == null)
                    continue;
                list.add(propertyItem.toString());
            }
        } else if (obj instanceof List) {
            for (Object o : (List<?>) obj) {
                if (o == null)
                    continue;
                list.add(o.toString());
            }
        } else if (obj instanceof JSONObject[]) {
            for (JSONObject item : (JSONObject[]) obj) {
                if (item == null)
                    continue;
                list.add(item.toString());
            }
        }
        return list;
    }
}
