/*
 * Plain holder of a period's span as either dates or ms values, which Period turns into start and
 * end ms.
 */
package cn.thinkingdata.strategy.core.period;

/**
 * The span of a period: startDate and endDate as text in dateFormat, read in timeZoneOffset hours,
 * or startTime and endTime in ms, used when the dates are empty.
 */
public final class PeriodParams {
  public String startDate;
  public String endDate;
  public String dateFormat;
  /**
   * NaN leaves the dates in the device's time zone.
   */
  public double timeZoneOffset;
  public long startTime;
  public long endTime;
}
