/*
 * Plain holder of how a period divides its span: a calendar cycle (cycle, startDay, startHour,
 * startMinute) or a cycle of cycleNumber cycleUnits.
 */
package cn.thinkingdata.strategy.core.period;

/**
 * How a period cuts its span into windows. Units and types are the codes of
 * PeriodFactory.parsePeriodType (1 day, 2 week, 3 month, 4 hour, 5 minute, 0 unknown).
 */
public final class PeriodConfig {
  /** Cycle length of a calendar period, in its own unit: days, weeks or months. */
  public int cycle;
  /**
   * The period type code.
   */
  public int type;
  /** First day of a weekly cycle (days after Sunday) or of a monthly one (day of the month). */
  public int startDay;
  /** Hour and minute at which a calendar cycle starts ("HH:mm", see RuleUtils.parsePeriod). */
  public int startHour;
  public int startMinute;
  /** A cycle of cycleNumber cycleUnits (CyclePeriod, TouchPeriod). */
  public int cycleNumber;
  /**
   * Also the index into CyclePeriod.FIELDS and LENGTHS, so it must be between 0 and 5.
   */
  public int cycleUnit;
}
