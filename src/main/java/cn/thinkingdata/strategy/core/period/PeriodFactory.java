/*
 * Builds a period object from a trigger's JSON definition. It copies the trigger's periodStart and
 * periodEnd strings, the caller's time-zone offset and a fixed date format into a PeriodParams.
 * The periodTimeSymbol code then picks the Period subclass, with day-start and start-day fields
 * added for some kinds. An unknown code, or any exception while building, gives null.
 */
package cn.thinkingdata.strategy.core.period;

import org.json.JSONObject;

import cn.thinkingdata.strategy.utils.RuleUtils;

public final class PeriodFactory {
  public static Period createPeriod(JSONObject triggerDef, double timeZoneOffset) {
    try {
      String startTime = triggerDef.optString("periodStart");
      String endTime = triggerDef.optString("periodEnd");
      PeriodParams params = new PeriodParams();
      params.startDate = startTime;
      params.endDate = endTime;
      params.timeZoneOffset = timeZoneOffset;
      params.dateFormat = "yyyy-MM-dd HH:mm:ss";

      // optString turns a missing symbol into an empty string, so the switch never sees null and
      // falls to the default, which returns null.
      String type = triggerDef.optString("periodTimeSymbol");
      PeriodConfig config = new PeriodConfig();
      // Every kind built here starts with a cycle of 1; nothing read from the trigger changes it.
      config.cycle = 1;

      switch (type) {
        case "TS01":
          config.type = 1;
          RuleUtils.parsePeriod(triggerDef.optString("dayStartTime"), config);
          return new BasePeriod(params, config);
        // TS02 and TS05 are built from the shared params alone; the prepared config is not passed
        // to them.
        case "TS02":
          return new DayPeriod(params);
        case "TS03":
          {
            String dayStartTime = triggerDef.optString("dayStartTime");
            config.type = 2;
            config.startDay = triggerDef.optInt("startDay");
            RuleUtils.parsePeriod(dayStartTime, config);
            return new WeekPeriod(params, config);
          }
        case "TS04":
          {
            // Unlike TS01 and TS03, TS04 never reads dayStartTime into the config.
            config.type = 3;
            config.startDay = triggerDef.optInt("startDay");
            return new LongCyclePeriod(params, config);
          }
        case "TS05":
          return new ClientStartPeriod(params);
        default:
          break;
      }
    } catch (Exception e) {
      // The failure is only printed, and the method falls through to return null, so callers must
      // handle a null period.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Only all-upper or all-lower names match, so "Day" gives 0. Codes 1 to 3 are the same values
   * createPeriod stores in config.type for TS01, TS03 and TS04.
   */
  public static int parsePeriodType(String type) {
    // Codes 4 (hour) and 5 (minute) are not among the types createPeriod stores.
    switch (type) {
      case "HOUR":
      case "hour":
        return 4;
      case "DAY":
      case "day":
        return 1;
      case "WEEK":
      case "week":
        return 2;
      case "MONTH":
      case "month":
        return 3;
      case "MINUTE":
      case "minute":
        return 5;
      default:
        return 0;
    }
  }
}
