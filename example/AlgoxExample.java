/*
 * Plays the engine's part for a few of the functions: signs a user in, builds a layout and rows,
 * runs a map, a flat-map, a group reduce, a co-group and an older kd.bos.algo map over them, and
 * prints each result row with its field names. Run it with: mvn -q compile exec:java
 */
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.mservice.algox.DayTransformMapFunction;
import kd.mmc.mds.mservice.algox.HisUseResultLongCycleCoGroupFunction;
import kd.mmc.mds.mservice.algox.PlanDataConvergeReduceGroupFunction;
import kd.mmc.mds.mservice.algox.QuotaResolveMapFunction;
import kd.mmc.mds.mservice.algox.WeekTransformMapFunctionByAlgo;

public class AlgoxExample {

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(10001L);

        RowMeta plan = new RowMeta(new String[]{"fmaterialid", "fdatenode", "ffcqty"},
                new DataType[]{DataType.LongType, DataType.DateType, DataType.BigDecimalType});
        List<RowX> planRows = Arrays.asList(
                row(plan, 501L, at(2026, 3, 2, 14), new BigDecimal("12")),
                row(plan, 501L, at(2026, 3, 3, 9), new BigDecimal("7.5")));

        // A map: each row's date to midnight of its day.
        List<RowX> days = new ArrayList<>();
        DayTransformMapFunction day = new DayTransformMapFunction(plan, "fdatenode");
        for (RowX row : planRows) {
            days.add(day.map(row));
        }
        print("DayTransformMapFunction (map)", day.getResultRowMeta(), days);

        // A group reduce: the day rows pivoted into one entry row, stamped with the signed-in user.
        Map<Long, String> dateMap = new HashMap<>();
        dateMap.put(days.get(0).getDate(1).getTime(), "qty1");
        dateMap.put(days.get(1).getDate(1).getTime(), "qty2");
        PlanDataConvergeReduceGroupFunction converge = new PlanDataConvergeReduceGroupFunction(plan, dateMap, 9001L);
        List<RowX> converged = new ArrayList<>();
        converge.reduce(days, converged::add);
        print("PlanDataConvergeReduceGroupFunction (reduce; zero quantities left out)", converge.getResultRowMeta(), converged);

        // A flat-map: a quota valid from the 1st to the 5th, with the outlook ending on the 3rd.
        RowMeta quota = new RowMeta(new String[]{"quotaId", "effectdate", "losedate"},
                new DataType[]{DataType.LongType, DataType.DateType, DataType.DateType});
        QuotaResolveMapFunction resolve = new QuotaResolveMapFunction(quota, "effectdate", "losedate", at(2026, 3, 3, 0));
        List<RowX> quotaDays = new ArrayList<>();
        resolve.flatMap(row(quota, 77L, at(2026, 3, 1, 0), at(2026, 3, 5, 0)), quotaDays::add);
        print("QuotaResolveMapFunction (flatMap)", resolve.getResultRowMeta(), quotaDays);

        // A co-group: the default threshold of 30 days, then a right row that sets it to 60.
        RowMeta result = new RowMeta(new String[]{"material", "avgdelivery", "longcycle", "islongcyclemater"},
                new DataType[]{DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BooleanType});
        RowMeta params = new RowMeta(new String[]{"material", "longcycle"},
                new DataType[]{DataType.LongType, DataType.BigDecimalType});
        DynamicObject defaults = new DynamicObject();
        defaults.set("longcycle", new BigDecimal("30"));
        HisUseResultLongCycleCoGroupFunction longCycle = new HisUseResultLongCycleCoGroupFunction(result, params, defaults);
        List<RowX> flagged = new ArrayList<>();
        longCycle.coGroup(Collections.singletonList(row(result, 501L, new BigDecimal("45"), null, false)),
                Collections.<RowX>emptyList(), flagged::add);
        longCycle.coGroup(Collections.singletonList(row(result, 502L, new BigDecimal("45"), null, false)),
                Collections.singletonList(row(params, 502L, new BigDecimal("60"))), flagged::add);
        print("HisUseResultLongCycleCoGroupFunction (coGroup)", longCycle.getResultRowMeta(), flagged);

        // The older kd.bos.algo map: each date to the Wednesday of its Monday-based week.
        WeekTransformMapFunctionByAlgo week = new WeekTransformMapFunctionByAlgo(plan, "fdatenode", "Wed");
        List<RowX> weeks = new ArrayList<>();
        for (RowX row : planRows) {
            weeks.add(row(week.getResultRowMeta(), week.map(row)));
        }
        print("WeekTransformMapFunctionByAlgo (kd.bos.algo map)", week.getResultRowMeta(), weeks);
    }

    private static RowX row(RowMeta meta, Object... values) {
        RowX row = new RowX(meta.getFieldCount());
        for (int i = 0; i < values.length; i++) {
            row.set(i, values[i]);
        }
        return row;
    }

    private static Date at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0, 0);
        return c.getTime();
    }

    private static void print(String title, RowMeta meta, List<RowX> rows) {
        System.out.println(title);
        for (RowX row : rows) {
            StringBuilder line = new StringBuilder(" ");
            for (int i = 0; i < meta.getFieldCount(); i++) {
                Object value = row.get(i);
                if (!(value instanceof BigDecimal && ((BigDecimal) value).signum() == 0)) {
                    line.append(' ').append(meta.getField(i).getName()).append('=').append(value);
                }
            }
            System.out.println(line);
        }
    }
}
