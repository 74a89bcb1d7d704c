package cn.thinkingdata.strategy.core.period;

import org.json.JSONObject;

import cn.thinkingdata.strategy.utils.RuleUtils;

public final class PeriodFactory {
  /**
   * Maps periodTimeSymbol to a period kind. Returns null for an unknown or missing symbol, since
   * optString gives "" and falls to default, and also when any step throws.
   */
  public static Period createPeriod(JSONObject task, double timeZoneOffset) {
    try {
      String startTime = task.optString("periodStart");
      String endTime = task.optString("periodEnd");
      PeriodParams params = new PeriodParams();
      params.startDate = startTime;
      params.endDate = endTime;
      params.timeZoneOffset = timeZoneOffset;
      params.dateFormat = "yyyy-MM-dd HH:mm:ss";

      String type = task.optString("periodTimeSymbol");
      PeriodConfig result = new PeriodConfig();
      // Every kind built here starts with a cycle of 1; nothing read from the task changes it.
      result.cycle = 1;

      switch (type) {
        case "TS01":
          result.type = 1;
          RuleUtils.parsePeriod(task.optString("dayStartTime"), result);
          return new BasePeriod(params, result);
        case "TS02":
          return new DayPeriod(params);
        case "TS03":
          {
            String dayStartTime = task.optString("dayStartTime");
            result.type = 2;
            result.startDay = task.optInt("startDay");
            RuleUtils.parsePeriod(dayStartTime, result);
            return new WeekPeriod(params, result);
          }
        // Unlike TS01 and TS03, dayStartTime is not parsed for this kind.
        case "TS04":
          {
            result.type = 3;
            result.startDay = task.optInt("startDay");
            return new LongCyclePeriod(params, result);
          }
        case "TS05":
          return new ClientStartPeriod(params);
        default:
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Only all-upper or all-lower names match, so "Day" gives 0. Codes 1 to 3 are the same values
   * createPeriod stores in result.type for TS01, TS03 and TS04.
   */
  public static int parsePeriodType(String type) {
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
