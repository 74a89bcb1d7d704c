/*
 * A weekly period whose cycle length is seven days per cycle and whose start is clamped to the
 * Sunday midnight of its week. Out-of-range start days are reset to 0 when the period is built.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public final class WeekPeriod extends BasePeriod {
  public WeekPeriod(PeriodParams params, PeriodConfig config) {
    super(params, config);
    // Only start days 1 to 6 are kept; for example 7 or -1 becomes 0, while 3 stays 3.
    if (config.startDay < 1 || config.startDay >= 7) config.startDay = 0;
  }

  @Override
  public final int getCycleLength() {
    // With the cycle of 1 set by PeriodFactory this gives 7.
    return config.cycle * 7;
  }

  @Override
  public final long getStartMillis() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startMillis);
    // DAY_OF_WEEK counts Sunday as 1, so a Wednesday (4) moves back 3 days to Sunday; the device's
    // default time zone is used.
    int day = calendar.get(Calendar.DAY_OF_WEEK);
    calendar.add(Calendar.DAY_OF_MONTH, -(day - 1));
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  @Override
  public final int getStartDay() {
    return config.startDay;
  }
}
