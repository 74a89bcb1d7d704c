/*
 * Holds one push task parsed from server JSON and runs its gate checks. The constructor fills the
 * fields through the init steps, and each check returns a boolean. The checks cover the validity
 * period, the experiment, the audience and the triggers. They share one TriggerEntity, writing the
 * experiment id, push id and trigger time into it. They also set error codes there and report
 * failures through Clock.report. hasTargetEvent tells whether an event name concerns this task at
 * all.
 */
package cn.thinkingdata.strategy.core.task;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.thinkingdata.strategy.core.audience.AudienceFilter;
import cn.thinkingdata.strategy.core.exp.Experiment;
import cn.thinkingdata.strategy.core.frequency.ChannelTouchLimit;
import cn.thinkingdata.strategy.core.frequency.TaskFrequencyLimit;
import cn.thinkingdata.strategy.core.period.DayPeriod;
import cn.thinkingdata.strategy.core.period.PeriodParams;
import cn.thinkingdata.strategy.core.result.ResultAction;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.core.trigger.BlackListTrigger;
import cn.thinkingdata.strategy.core.trigger.DefaultTrigger;
import cn.thinkingdata.strategy.core.trigger.Trigger;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.task.ClientValueCache;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategyLog;
import cn.thinkingdata.strategy.utils.StrategySpStore;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Task {
  /**
   * Filled only by initTriggers, in rule order; checkTriggers and hasTargetEvent both scan it
   * front to back.
   */
  public final ArrayList<Trigger> triggers = new ArrayList<>();

  public String clientUid, appKey;
  public String taskId;
  public long currentVersion;
  public String projectId;
  public DayPeriod period;
  public int pushMode;
  public String channelMsgType;
  public String channelId;
  public double timeZoneOffset;
  public AudienceFilter audience;
  public ResultAction result;
  public TaskFrequencyLimit frequencyLimit;
  public ChannelTouchLimit channelTouchLimit;
  public Experiment experiment;
  public long eventTimeout;
  public TriggerEntity triggerEntity;

  public Task(String appKey, String clientUid, JSONObject task) {
    this.appKey = appKey;
    this.clientUid = clientUid;
    try {
      // initBase must run first, since it creates triggerEntity and sets taskId and
      // timeZoneOffset, which later steps use. An exception in any step skips every step after it,
      // leaving those fields null.
      initBase(task);
      initTriggers(task);
      initAudience(task);
      initExperiment(task);
      initFrequency(task);
      initResult(task);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // check task is in effect
  public final boolean checkValidity() {
    boolean validity =
        RuleUtils.isTypeThree(pushMode) || (period != null && period.isActive());
    if (!validity) {
      StrategyLog.info("Task (" + taskId + ") is not in the validity period");
    }
    return validity;
  }

  public final boolean checkExperiment() {
    // Normally unreachable after a full construction, because initExperiment always assigns an
    // Experiment.
    if (experiment == null) return true;

    boolean denyStrategy;

    triggerEntity.experimentId = experiment.experimentId;
    // The experiment must be enabled and not excluded; for example enabled with excluded false
    // goes on to the match and time test, anything else is denied without a report.
    denyStrategy = !(experiment.enabled && !experiment.excluded);
    if (!denyStrategy) {
      // an active experiment only passes when it matches and the time is in range
      denyStrategy = true;
      if (experiment.matches(triggerEntity)) {
        long phoneTime = Clock.now();
        // Type 1 fails silently outside its window. Type 2 only logs before its start, and after
        // its end it reports error code 10. Any other type stays denied.
        if (experiment.type == 1) {
          denyStrategy = phoneTime < experiment.startTime || phoneTime > experiment.endTime;
        } else if (experiment.type == 2) {
          if (phoneTime < experiment.startTime) {
            StrategyLog.info("Exp type: " + experiment.type + " is less than start time");
          } else if (phoneTime > experiment.endTime) {
            triggerEntity.errorCode = 10;
            Clock.report(triggerEntity);
          } else {
            denyStrategy = false;
          }
        }
      }
    }
    // True means the task may proceed.
    return !denyStrategy;
  }

  public final boolean checkAudience(RuleContext context) {
    // A null audience fails the check with no error report.
    boolean audienceValid = audience != null;
    if (audienceValid) {

      if (audience.include) {

        for (String filter : audience.filters) {
          if (ClientValueCache.instance == null) {
            // The shared cache is created on first use.
            ClientValueCache.instance = new ClientValueCache();
          }
          ClientValueCache cache = ClientValueCache.instance;
          Object value;
          if (filter == null) {
            value = null;
          } else {
            // Client values are read once from the "td_client_value" preference. Missing
            // preferences or unparseable JSON give an empty object, and later calls reuse it.
            if (cache.clientValues == null) {
              try {
                StrategySpStore store = StrategySpStore.getInstance();
                String clientValueJSON = "{}";
                SharedPreferences preferences = store.sharedPreferences;
                if (preferences != null) {
                  clientValueJSON = preferences.getString("td_client_value", "{}");
                }
                cache.clientValues = new JSONObject(clientValueJSON);
              } catch (JSONException e) {
                cache.clientValues = new JSONObject();
              }
            }
            value = cache.clientValues.opt(filter);
          }
          // Names starting with "#" are not marked visited, but their values are still set.
          if (!filter.startsWith("#")) {
            context.markVisited(filter);
          }
          // Absent values are left out of the context rather than set to null.
          if (value != null) {
            context.setValue(filter, value);
          }
        }

        // With no composite rule the audience counts as matched.
        boolean triggerMatched = true;
        if (audience.compositeRule != null) {
          StrategyLog.info("TargetAudience------start trigger rules------");
          triggerMatched = audience.compositeRule.evaluate(context);

          StrategyLog.info(
              "TargetAudience------end trigger rules------result is " + triggerMatched);
        }

        if (!triggerMatched) {
          // Error codes: 102 means the rule failed, 13 means an empty push id and 101 means a
          // non-include audience. Each is reported on the audience task's entity.
          audienceValid = false;
          TriggerEntity entity = audience.task.triggerEntity;
          entity.errorCode = 102;
          Clock.report(entity);
        } else {
          // Resolved with the filled context; getPushId below resolves again with a null context.
          audience.cachedValue = audience.resolveValue(context);
          StrategyLog.info("Push ID :" + audience.cachedValue);
          if (TextUtils.isEmpty(audience.cachedValue)) {
            audienceValid = false;
            TriggerEntity entity = audience.task.triggerEntity;
            entity.errorCode = 13;
            Clock.report(entity);
          }
        }
      } else {
        audienceValid = false;
        TriggerEntity entity = audience.task.triggerEntity;
        entity.errorCode = 101;
        Clock.report(entity);
      }
    }

    if (audienceValid) {
      triggerEntity.pushId = getPushId();
    }
    return audienceValid;
  }

  public final String getPushId() {
    // An empty string when there is no audience.
    return audience == null ? "" : audience.resolveValue(null);
  }

  public final boolean checkTriggers(RuleContext context) {
    boolean matched = false;
    // A type-three push mode matches without consulting triggers. Otherwise the first trigger that
    // evaluates true ends the loop, and an empty list gives false.
    if (RuleUtils.isTypeThree(pushMode)) {
      matched = true;
    } else {
      for (Trigger trigger : triggers) {
        if (trigger.evaluate(context)) {
          matched = true;
          break;
        }
      }
    }

    if (matched) {
      // Only a match stamps the trigger time.
      triggerEntity.triggerTime = new Date(Clock.now());
    }
    return matched;
  }

  public final void initBase(JSONObject json) {
    taskId = json.optString("taskId");
    projectId = json.optString("projectId");
    // Created before the other fields so that every later init step and check can write into it.
    triggerEntity = new TriggerEntity(appKey, taskId, clientUid);

    // optDouble yields NaN when tzOffset is missing. pushMode defaults to 1 and eventTimeout to
    // 5000.
    timeZoneOffset = json.optDouble("tzOffset");
    currentVersion = json.optLong("currentVersion");
    channelMsgType = json.optString("channelMsgType");
    channelId = json.optString("channelId");
    pushMode = json.optInt("pushMode", 1);
    String periodStart = json.optString("startDate");
    String periodEnd = json.optString("endDate");
    eventTimeout = json.optLong("eventTimeout", 5000L);

    PeriodParams params = new PeriodParams();
    params.startDate = periodStart;
    params.endDate = periodEnd;
    params.timeZoneOffset = timeZoneOffset;
    params.dateFormat = "yyyy-MM-dd HH:mm:ss";
    // The task's own period is always a DayPeriod over startDate and endDate, built here rather
    // than through PeriodFactory.
    period = new DayPeriod(params);
  }

  public final void initTriggers(JSONObject json) {
    String triggerRuleJSONList = json.optString("triggerRule");
    JSONArray rules = null;
    try {
      // A missing triggerRule arrives as an empty string, fails to parse, and leaves the task with
      // no triggers.
      rules = new JSONArray(triggerRuleJSONList);
    } catch (Exception ignored) {
    }
    if (rules == null) {
      return;
    }
    for (int i = 0; i < rules.length(); i++) {
      JSONObject rule = rules.optJSONObject(i);
      if (rule == null) continue;
      BaseTrigger trigger;
      // Each trigger receives its array index i. Non-object entries and types other than 1 and 3
      // are dropped, so the stored indexes may have gaps.
      int type = rule.optInt("eventTriggerType");
      switch (type) {
        case 1:
          trigger = new BlackListTrigger(this, rule, i);
          break;
        case 3:
          trigger = new DefaultTrigger(this, rule, i);
          break;
        default:
          trigger = null;
      }
      if (trigger != null) triggers.add(trigger);
    }
  }

  public final void initAudience(JSONObject json) {
    boolean isTargetUser = json.optBoolean("isTargetUser");
    String clientQpText = json.optString("clientQp");
    JSONObject filtersJSON;
    try {
      // Unparseable clientQp gives an audience with no filters.
      filtersJSON = new JSONObject(clientQpText);
    } catch (JSONException e) {
      filtersJSON = new JSONObject();
    }
    String pushId = json.optString("pushId");
    audience = new AudienceFilter(this, isTargetUser, filtersJSON, pushId);
  }

  public final void initExperiment(JSONObject json) {
    // Relies on timeZoneOffset already set by initBase.
    experiment = new Experiment(json, timeZoneOffset);
  }

  public final void initFrequency(JSONObject json) {
    frequencyLimit = new TaskFrequencyLimit(this, json);
    channelTouchLimit = new ChannelTouchLimit(this, json);
  }

  public final void initResult(JSONObject json) {
    result = new ResultAction(this, json);
  }

  public final boolean hasTargetEvent(String event) {
    boolean matched = false;
    // only the first built-in target event is compared
    if (Clock.targetEvents[0].equals(event)) {
      // The built-in event returns at once, without the log line below.
      return true;
    }

    // Otherwise the task matches if any trigger lists the event.
    for (Trigger trigger : triggers) {
      if (trigger.containsEvent(event)) {
        matched = true;
        break;
      }
    }
    if (matched) {
      StrategyLog.info("Task (" + taskId + ") contains target event");
    }
    return matched;
  }
}
