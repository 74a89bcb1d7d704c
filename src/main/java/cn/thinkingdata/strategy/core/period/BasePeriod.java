/*
 * Divides the span into repeating cycles of whole days that start at the config's hour and minute,
 * and getRange returns the cycle that holds now, clipped to the span. Day 0 of the count is
 * midnight of the span's first day in the device's zone, and the first cycle begins getStartDay
 * days later. Subclasses change only the cycle length and start day, or replace getRange.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import java.util.Calendar;

/**
 * Calendar cycles of getCycleLength days, the first on getStartDay days after getStartMillis at
 * the config's start hour and minute, in the device's time zone; the window is the cycle that
 * holds now, kept within the span. Daily here; WeekPeriod and LongCyclePeriod change the cycle.
 */
public class BasePeriod extends Period {
  public final PeriodConfig config;
  /** The span's start. */
  public final long startMillis;

  public BasePeriod(PeriodParams params, PeriodConfig config) {
    super(params);
    this.config = config;
    // Kept apart from startTime so that subclasses can count months and days from it.
    this.startMillis = startTime;
    // Clamping to 1 keeps the cycle length, and with it the divisor in currentCycle, above zero.
    // The shared config object is changed.
    if (config.cycle < 1) config.cycle = 1;
  }

  /** Length in days. */
  public int getCycleLength() {
    return config.cycle;
  }

  /** Midnight of the span's first day. */
  public long getStartMillis() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startMillis);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  public int getStartDay() {
    return 0;
  }

  @Override
  public Pair<Long, Long> getRange() {
    Calendar calendar = Calendar.getInstance();
    // Example: cycle 3 at 09:00 gives cycles from day 0, 3, 6 and so on. At 08:00 on day 7, the
    // window runs from day 6 at 09:00 to day 9 at 08:59:59.999.
    calendar.setTimeInMillis(add(getStartMillis(), Calendar.DAY_OF_MONTH, getStartDay()));
    calendar.set(Calendar.HOUR_OF_DAY, config.startHour);
    calendar.set(Calendar.MINUTE, config.startMinute);
    long first = calendar.getTimeInMillis();
    int days = getCycleLength();
    // Adding days through the calendar keeps each start at the same clock time across
    // daylight-saving changes. days × 86400000 serves only as the rough length for finding the
    // cycle.
    return currentCycle(n -> add(first, Calendar.DAY_OF_MONTH, n * days), days * 86400000L);
  }
}
