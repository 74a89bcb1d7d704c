/*
 * Gives a window that slides with now instead of fixed cycles: from cycleNumber cycleUnits ago up
 * to now, clipped to the span.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.Clock;

/**
 * The channel touch window: the last cycleNumber cycleUnits up to now, kept within the span.
 */
public final class TouchPeriod extends CyclePeriod {
  public TouchPeriod(PeriodParams params, PeriodConfig config) {
    super(params, config);
  }

  @Override
  public Pair<Long, Long> getRange() {
    if (length() <= 0) {
      // With no length, the window is the whole span, and CyclePeriod.isActive keeps it inactive.
      return super.getRange();
    }
    long now = Clock.now();
    // Example: unit 1 (day) with number 7 gives now minus 7 calendar days up to now.
    return new Pair<>(Math.max(startTime, add(now, FIELDS[config.cycleUnit], -config.cycleNumber)), Math.min(endTime, now));
  }
}
