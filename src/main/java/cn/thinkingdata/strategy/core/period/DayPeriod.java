/*
 * Gives the whole span as the only window.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

/**
 * One window: the whole span from start to end.
 */
public final class DayPeriod extends Period {
  public DayPeriod(PeriodParams params) {
    super(params);
  }

  @Override
  public Pair<Long, Long> getRange() {
    return new Pair<>(startTime, endTime);
  }
}
