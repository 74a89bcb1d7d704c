/*
 * Divides the span into back-to-back cycles of cycleNumber cycleUnits counted from its start, and
 * getRange returns the one that holds now. When a cycle has no length, the window is the whole
 * span and isActive is always false.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import java.util.Calendar;

/**
 * Consecutive cycles of cycleNumber cycleUnits from the span's start; the window is the cycle that
 * holds now.
 */
public class CyclePeriod extends Period {
  /** Calendar field and rough length in ms of each unit code. */
  static final int[] FIELDS = {0, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
  /**
   * Indexed by the unit code, with 0 meaning unknown and having no length. A month is taken as 30
   * days and a week as 7 days.
   */
  static final long[] LENGTHS = {0, 86400000L, 604800000L, 2592000000L, 3600000L, 60000L};

  final PeriodConfig config;

  public CyclePeriod(PeriodParams params, PeriodConfig config) {
    super(params);
    this.config = config;
  }

  /** Rough cycle length in ms: 0 or less for an unknown unit or a number below 1. */
  final long length() {
    // Example: unit 4 (hour) with number 2 gives 7200000. A number of 0 or below gives 0 or less.
    return LENGTHS[config.cycleUnit] * config.cycleNumber;
  }

  /** A cycle without length has no window: the range is the whole span and it is never active. */
  @Override
  public Pair<Long, Long> getRange() {
    if (length() <= 0) {
      return new Pair<>(startTime, endTime);
    }
    // Cycle n starts n × cycleNumber units after the span's start, added through the calendar.
    return currentCycle(n -> add(startTime, FIELDS[config.cycleUnit], n * config.cycleNumber), length());
  }

  @Override
  public boolean isActive() {
    // Checking the length first makes a lengthless cycle inactive even though its range is the
    // whole span.
    return length() > 0 && super.isActive();
  }
}
