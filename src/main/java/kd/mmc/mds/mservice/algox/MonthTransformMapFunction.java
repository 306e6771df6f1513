/*
 * Replaces one date column with a chosen day in that date's month and copies all other columns
 * unchanged, so the schema is the input's. Each date is first moved to the first of its month at
 * midnight. getMonthOffset then picks the first, the fifteenth or the last day according to the
 * dayofweek code.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * @description 映射函数：需求时间转换
 */
public class MonthTransformMapFunction extends MapFunction {

    private RowMeta rowMeta;

    private int transformFieldIndex;
    private String dayofweek;

    public MonthTransformMapFunction(RowMeta rowMeta, String transformField, String dayofweek) {
        this.rowMeta = rowMeta;
        transformFieldIndex = rowMeta.getFieldIndex(transformField);
        this.dayofweek = dayofweek;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {

        RowX newRow = new RowX(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (transformFieldIndex == i) {
                // setTime needs a non-null date, so an empty date stays empty.
                Date d = row.getDate(i);
                if (d == null) {
                    continue;
                }
                Date monthDay = getTheWeekStart(d);
                monthDay = getMonthOffset(monthDay, dayofweek);
                newRow.set(i, monthDay);
            } else {
                newRow.set(i, row.get(i));
            }
        }

        return newRow;
    }

    /**
     * Despite the name, this returns the first day of the month at midnight in the default time
     * zone, not a week start.
     */
    public static Date getTheWeekStart(Date baseDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Any code other than Mbeg, Mmid or Mend, including null, returns the day unchanged. For Mend,
     * setting the 1st, adding a month and subtracting a day lands on the real month end; a
     * February in a leap year gives the 29th.
     */
    public Date getMonthOffset(Date day, String dayOfWeek) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        if ("Mbeg".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else if ("Mmid".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_MONTH, 15);
        } else if ("Mend".equalsIgnoreCase(dayOfWeek)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c.getTime();
    }
}
