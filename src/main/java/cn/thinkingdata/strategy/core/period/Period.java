/*
 * Base of all periods: it turns PeriodParams into a span in ms, and subclasses provide getRange,
 * the current window inside that span. isActive tests Clock.now() against that window.
 * currentCycle helps subclasses that repeat: it finds the cycle holding now from a function giving
 * each cycle's start, and clips the result to the span.
 */
package cn.thinkingdata.strategy.core.period;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.utils.Clock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.function.LongUnaryOperator;

/**
 * A span from start to end and the current window inside it: what a task is valid in, what a
 * trigger counts events in and what a frequency rule counts triggers in.
 */
public abstract class Period {
  /** The span in ms: the params' dates when given, else their ms values. */
  final long startTime;
  final long endTime;

  public Period(PeriodParams params) {
    // Each bound falls back to its ms value on its own, so one date may be given and the other
    // left empty.
    startTime = toMillis(params.startDate, params, params.startTime);
    endTime = toMillis(params.endDate, params, params.endTime);
  }

  /** The current window as (start, end) in ms, both bounds included. */
  public abstract Pair<Long, Long> getRange();

  /** Whether now falls in the current window, bounds included. */
  public boolean isActive() {
    Pair<Long, Long> range = getRange();
    long now = Clock.now();
    // Both bounds are inclusive, so a window ending at x − 1 and the next starting at x never
    // overlap.
    return now >= range.first && now <= range.second;
  }

  /**
   * The date read with dateFormat in timeZoneOffset hours (the device's zone when the offset is
   * NaN). An empty or unreadable date gives millis.
   */
  private static long toMillis(String date, PeriodParams params, long millis) {
    if (TextUtils.isEmpty(date)) {
      return millis;
    }
    try {
      // Locale.US keeps month and day names in the pattern readable whatever the device language.
      SimpleDateFormat format = new SimpleDateFormat(params.dateFormat, Locale.US);
      if (!Double.isNaN(params.timeZoneOffset)) {
        // The offset is in hours: 8 gives 28800000 ms and 5.5 gives 19800000 ms. The fraction is
        // kept because the product is taken before the cast.
        format.setTimeZone(new SimpleTimeZone((int) (params.timeZoneOffset * 3600000), "task"));
      }
      return format.parse(date).getTime();
    } catch (Exception e) {
      // A null or bad pattern also lands here and falls back to millis.
      e.printStackTrace();
      return millis;
    }
  }

  /** millis moved by amount of a Calendar field, in the device's time zone. */
  static long add(long millis, int field, long amount) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    // amount is cast to int, so it must fit an int.
    calendar.add(field, (int) amount);
    return calendar.getTimeInMillis();
  }

  /**
   * The cycle that holds now, from its start to 1 ms before the next one, kept within the span.
   * cycleStart gives the start of cycle n (0 the first); length, a rough cycle length in ms, only
   * helps find n.
   */
  final Pair<Long, Long> currentCycle(LongUnaryOperator cycleStart, long length) {
    long now = Clock.now();
    // First guess of n from the rough length. Example: daily cycles from T0 with now at T0 + 2.5
    // days give n = 2. If now is before the first cycle, floorDiv rounds down to a negative n.
    long n = Math.floorDiv(now - cycleStart.applyAsLong(0), length);
    while (cycleStart.applyAsLong(n) > now) n--;
    while (cycleStart.applyAsLong(n + 1) <= now) n++;
    // The end is 1 ms before the next cycle, and both bounds are clipped to the span, giving [T0 +
    // 2 days, T0 + 3 days − 1] in the example.
    return new Pair<>(Math.max(startTime, cycleStart.applyAsLong(n)), Math.min(endTime, cycleStart.applyAsLong(n + 1) - 1));
  }
}
