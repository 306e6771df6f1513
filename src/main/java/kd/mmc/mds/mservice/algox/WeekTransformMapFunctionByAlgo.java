/*
 * Same week transformation as WeekTransformMapFunction, for the kd.bos.algo map interface, which
 * returns a plain Object array per row instead of a RowX. The chosen date column becomes midnight
 * of the configured weekday in its Monday-based week, and all other columns are copied by
 * position.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class WeekTransformMapFunctionByAlgo extends MapFunction {
	private RowMeta rowMeta;
	private int transformFieldIndex;

	private String dayofweek;

	public WeekTransformMapFunctionByAlgo(RowMeta rowMeta, String transformField , String dayofweek) {
		this.rowMeta = rowMeta;
		this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
		this.dayofweek = dayofweek;
	}

	@Override
	public Object[] map(Row row) {
		// The output array follows rowMeta's field count, and input columns are read at the same
		// positions.
		Object[] newRow = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			if (this.transformFieldIndex == i) {
				Date d = row.getDate(i);
				// An empty date stays empty.
				if (d == null) {
					continue;
				}
				Date monday = getTheWeekStart(d, Calendar.MONDAY);//获取任意时间所在周的周一
				monday = getMondayOffset(monday, dayofweek);
				newRow[i] = monday;
			} else {
				newRow[i] = row.get(i);
			}
		}
		return newRow;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 *指定时间到 周的 周一
	 * @param baseDate
	 * @param firstDay 周起始日
	 * @return
	 */
	public static Date getTheWeekStart(Date baseDate, int firstDay){
		// With Monday as first day of week, setting DAY_OF_WEEK to Monday returns the Monday at or
		// before the date. Example: a Sunday becomes the Monday six days earlier.
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.setFirstDayOfWeek(firstDay);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return cal.getTime();
	}

	/**
	 * 获取指定的周一偏移信息
	 * @param monday
	 * @param dayOfWeek
	 * @return
	 */
	public static  Date getMondayOffset(Date monday, String dayOfWeek){
		//相对周一的偏移量
		long offsetMillis = 0L;
		long time = 0L;
		// Matching is case-insensitive. Anything other than the seven short names, including null,
		// keeps offset zero and so yields Monday. "Sat" adds five days.
		if ("Mon".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis = 0L;
		} else if ("Tue".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24;
		} else if ("Wed".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 2;
		} else if ("Thu".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 3;
		} else if ("Fri".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 4;
		} else if ("Sat".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis += 1000 * 60 * 60 * 24 * 5;
		} else if ("Sun".equalsIgnoreCase(dayOfWeek)) {
			offsetMillis = 1000 * 60 * 60 * 24 * 6;
		}

		// When monday is null the result is built from zero milliseconds plus the offset.
		if(monday != null){
			time = monday.getTime();
		}
		//周一的时间戳加上偏移量即为指定周几的时间戳
		return new Date(time + offsetMillis);
	}
}
