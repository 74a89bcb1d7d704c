/*
 * Checks a timestamp column against the time of the event being evaluated, read from #time and
 * #zone_offset. With timeRelative "range", ftv gives two offsets in the rule's timeUnit around
 * that time, and both ends are inclusive. With "that_day", "that_week" or "that_month", the value
 * must fall within the calendar day, week or month containing the event time, with the end
 * excluded. Any other timeRelative fails.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.PeriodFactory;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Priority;
import cn.thinkingdata.strategy.rules.annotation.RuleDef;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.Calendar;

import org.json.JSONObject;

@RuleDef(name = "C14", description = "相对事件时间")
public class RELATIVE_EVENT_TIMERule extends PropertiesRule {

    public RELATIVE_EVENT_TIMERule(JSONObject json) {
        super(json);
    }

    /**
     * Returns the start of the event's day in the device's default time zone, paired with a length
     * of 1 day.
     */
    private Pair<Long, Integer> getDayTimeStamp(RuleContext ctx) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(ctx));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return new Pair<>(calendar.getTimeInMillis(), 1);
    }

    private Pair<Long, Integer> getWeekTimeStamp(RuleContext ctx) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(ctx));
        // DAY_OF_WEEK is 1 for Sunday, so this steps back to Sunday; a Wednesday (4) moves back 3
        // days.
        calendar.add(Calendar.DATE, -(calendar.get(Calendar.DAY_OF_WEEK) - 1));

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return new Pair<>(calendar.getTimeInMillis(), 7);
    }

    private Pair<Long, Integer> getMonthTimeStamp(RuleContext ctx) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(ctx));
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long timeInMillis = calendar.getTimeInMillis();
        // The month's length in days, such as 31 for January or 28 for a February outside a leap
        // year.
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        return new Pair<>(timeInMillis, actualMaximum);
    }

    /**
     * Falls back to Clock.now() when #time can't be parsed.
     */
    private long getTargetTimeStamp(RuleContext ctx) {
        try {
            return RuleUtils.parseTime(ctx.getValue("#time"), ctx.getValue("#zone_offset"));
        }catch (Exception e){
            e.printStackTrace();
        }
        return Clock.now();
    }

    /**
     * Converts the timeUnit's period type to milliseconds: type 1 gives a day, 4 an hour and 5 a
     * minute. Type 0 and every other type give 0, which collapses a range to the event time
     * itself.
     */
    private int getMillis() {
        String unit = ruleJson.optString("timeUnit");
        int type = PeriodFactory.parsePeriodType(unit);
        if (type == 0) {
            return 0;
        } else if (type == 1) {
            return 1000 * 60 * 60 * 24;
        } else if (type == 4) {
            return 1000 * 60 * 60;
        } else if (type == 5) {
            return 1000 * 60;
        }

        return 0;
    }

    @Override
    public boolean executeWhen(Object value, RuleContext ctx) {
        if (!"timestamp".equals(super.columnType)) {
            return false;
        }

        // The column value is parsed with the event's own #zone_offset, so both times are compared
        // on the same basis.
        long valueTime = RuleUtils.parseTime(value.toString(), ctx.getValue("#zone_offset"));
        String timeRelative = ruleJson.optString("timeRelative");

        if (TextUtils.equals(timeRelative, "range") ) {
            if (ftv.size() != 2) {
                return false;
            }

            // Example: type 4 (an hour) with ftv [-2, 1] accepts values from two hours before to
            // one hour after the event time. Offsets that aren't integers throw, and isCondition
            // turns that into false.
            long targetTime = getTargetTimeStamp(ctx);
            int fromOffset = Integer.parseInt(ftv.get(0).toString());
            int toOffset = Integer.parseInt(ftv.get(1).toString());
            long millis = getMillis();

            // millis is a long, so both products are computed in long arithmetic.
            return valueTime >= targetTime + fromOffset * millis && valueTime <= targetTime + toOffset * millis;
        } else {
            Pair<Long, Integer> pair = null;
            if (TextUtils.equals(timeRelative, "that_day")) {
                pair = getDayTimeStamp(ctx);
            } else if (TextUtils.equals(timeRelative, "that_week")) {
                pair = getWeekTimeStamp(ctx);
            } else if (TextUtils.equals(timeRelative, "that_month")) {
                pair = getMonthTimeStamp(ctx);
            }

            if (pair != null) {
                long begin = pair.first;
                // The end is begin plus the number of days times 86,400,000 ms; a that_day window
                // therefore closes 86,400,000 ms after midnight.
                long end = begin + pair.second * 24L * 60L * 60L * 1000L;
                return valueTime >= begin && valueTime < end;
            }

            return false;
        }
    }

    @Priority
    public void then(RuleContext ctx) {
    }

    /**
     * Goes through isCondition, so a missing value passes only for a preset '#' column.
     */
    @Condition
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }
}
