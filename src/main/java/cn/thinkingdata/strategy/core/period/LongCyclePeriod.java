/*
 * Makes BasePeriod count in months: cycles of config.cycle months begin on day startDay at the
 * config's hour and minute, with month 0 being the month of the span's start. getRange returns the
 * cycle that holds now.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import java.util.Calendar;

/**
 * Monthly cycles of config.cycle months from the span's first month, each starting on day startDay
 * (the month's last day when it has fewer) at the config's start hour and minute.
 */
public final class LongCyclePeriod extends BasePeriod {
  public LongCyclePeriod(PeriodParams params, PeriodConfig config) {
    super(params, config);
    // A missing startDay (0) starts the cycle on the 1st.
    if (config.startDay < 1) config.startDay = 1;
  }

  @Override
  public int getStartDay() {
    return config.startDay;
  }

  @Override
  public Pair<Long, Long> getRange() {
    // 2592000000 ms is 30 days per month and only seeds the search for the current cycle.
    // BasePeriod's constructor already made cycle at least 1.
    return currentCycle(n -> monthStart(n * config.cycle), config.cycle * 2592000000L);
  }

  private long monthStart(long months) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startMillis);
    // Moving to day 1 before adding months keeps a day such as the 31st from spilling into the
    // following month.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.add(Calendar.MONTH, (int) months);
    // startDay 31 falls on the 30th in a 30-day month and on the 28th or 29th in February.
    calendar.set(Calendar.DAY_OF_MONTH, Math.min(getStartDay(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    calendar.set(Calendar.HOUR_OF_DAY, config.startHour);
    calendar.set(Calendar.MINUTE, config.startMinute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }
}
