/*
 * Checks the Period kinds that PeriodFactory.createPeriod picks by periodTimeSymbol, reading
 * getRange and isActive at fixed Clock instants. create adds the symbol and a fixed 2026
 * periodStart and periodEnd to the JSON, and passes the zone offset in hours. Each expected range
 * can therefore be worked out from those strings and that offset. The default zone is UTC during
 * each test and is restored afterwards.
 */
package cn.thinkingdata.strategy.core.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Pair;

import cn.thinkingdata.strategy.utils.Clock;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PeriodFactoryTest {
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Clock.setTime(0);
        TimeZone.setDefault(zone);
    }

    /** ms of a UTC time "yyyy-MM-dd HH:mm:ss". */
    static long at(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    private static Period create(String symbol, String fields, double offset) throws Exception {
        // fields is wrapped in braces, so it must be empty or a list of JSON members.
        JSONObject task = new JSONObject("{" + fields + "}");
        task.put("periodTimeSymbol", symbol);
        task.put("periodStart", "2026-01-01 00:00:00");
        task.put("periodEnd", "2026-12-31 23:59:59");
        return PeriodFactory.createPeriod(task, offset);
    }

    private static void assertRange(long start, long end, Period period) {
        Pair<Long, Long> range = period.getRange();
        assertEquals(start, (long) range.first);
        assertEquals(end, (long) range.second);
    }

    @Test
    public void wholeSpanReadInTaskZoneWithBothBoundsIncluded() throws Exception {
        // Offset 8 moves both bounds back eight hours: 2026-01-01 00:00:00 at +8 is 2025-12-31
        // 16:00:00 UTC, and the end becomes 15:59:59. Both edges are active, and one ms beyond
        // either is not.
        Period period = create("TS02", "", 8);
        assertRange(at("2025-12-31 16:00:00"), at("2026-12-31 15:59:59"), period);
        Clock.setTime(at("2025-12-31 16:00:00"));
        assertTrue(period.isActive());
        Clock.setTime(at("2026-12-31 15:59:59"));
        assertTrue(period.isActive());
        Clock.setTime(at("2026-12-31 15:59:59") + 1);
        assertFalse(period.isActive());
        Clock.setTime(at("2025-12-31 16:00:00") - 1);
        assertFalse(period.isActive());
    }

    @Test
    public void dailyCyclesStartAtDayStartTime() throws Exception {
        Period period = create("TS01", "\"dayStartTime\":\"08:30\"", 0);
        // One ms before 08:30 on 03-04 still belongs to the cycle that began at 08:30 on 03-03. At
        // 08:30 exactly a new cycle begins, ending one ms before the next day's 08:30.
        Clock.setTime(at("2026-03-04 08:30:00") - 1);
        assertRange(at("2026-03-03 08:30:00"), at("2026-03-04 08:30:00") - 1, period);
        Clock.setTime(at("2026-03-04 08:30:00"));
        assertRange(at("2026-03-04 08:30:00"), at("2026-03-05 08:30:00") - 1, period);
        assertTrue(period.isActive());
    }

    @Test
    public void weeklyCyclesFromStartDayWithSevenAsSunday() throws Exception {
        // 2026-03-04 is a Wednesday: startDay 1 gives the week from Monday 03-02, and startDay 7
        // with 06:00 gives the week from Sunday 03-01 at 06:00.
        Clock.setTime(at("2026-03-04 12:00:00"));
        Period monday = create("TS03", "\"startDay\":1", 0);
        assertRange(at("2026-03-02 00:00:00"), at("2026-03-09 00:00:00") - 1, monday);
        Period sunday = create("TS03", "\"startDay\":7,\"dayStartTime\":\"06:00\"", 0);
        assertRange(at("2026-03-01 06:00:00"), at("2026-03-08 06:00:00") - 1, sunday);
    }

    @Test
    public void monthlyCyclesFromStartDay() throws Exception {
        Clock.setTime(at("2026-03-04 12:00:00"));
        Period period = create("TS04", "\"startDay\":15,\"dayStartTime\":\"08:30\"", 0);
        // dayStartTime is not read for this kind: cycles start at midnight.
        assertRange(at("2026-02-15 00:00:00"), at("2026-03-15 00:00:00") - 1, period);
    }

    @Test
    public void clientStartWindowRunsFromProcessStart() throws Exception {
        Clock.setTime(at("2026-03-04 12:00:00"));
        ShadowProcess.setStartElapsedRealtime(SystemClock.elapsedRealtime() - 60000);
        // The range starts 60 s before the Clock time, at the process start, and ends at
        // periodEnd.
        Period period = create("TS05", "", 0);
        assertRange(at("2026-03-04 11:59:00"), at("2026-12-31 23:59:59"), period);
        assertTrue(period.isActive());
    }

    @Test
    public void unknownOrMissingSymbolGivesNull() throws Exception {
        // Both an unknown symbol and JSON with no symbol at all give null, not a default period.
        assertNull(create("TS09", "", 0));
        assertNull(PeriodFactory.createPeriod(new JSONObject(), 0));
    }
}
