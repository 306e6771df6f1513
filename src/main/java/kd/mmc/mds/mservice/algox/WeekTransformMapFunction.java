/*
 * Maps each row to a copy in which one date column is replaced by a chosen weekday of that date's
 * week. The date is first moved to midnight on the Monday of its Monday-based week, then shifted
 * forward by the configured weekday. The same rowMeta is used for input and output, so column
 * positions carry over unchanged.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class WeekTransformMapFunction extends MapFunction {
	private RowMeta rowMeta;
	private int transformFieldIndex;

	private String dayofweek;

	/**
	 * 日期转周信息
	 * @param rowMeta 结果表列信息
	 * @param transformField 日期字段
	 * @param dayofweek 周日期
	 */
	public WeekTransformMapFunction(RowMeta rowMeta, String transformField , String dayofweek) {
		this.rowMeta = rowMeta;
		// The column index is resolved once here, and map compares every column position against
		// it.
		this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
		this.dayofweek = dayofweek;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX row) {
		// Builds a new row instead of editing the input, copying every column except the
		// transformed one.
		RowX newRow = new RowX(rowMeta.getFieldCount());
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			if (this.transformFieldIndex == i) {
				Date d = row.getDate(i);
				// An empty date stays empty.
				if (d == null) {
					continue;
				}
				Date monday = getTheWeekStart(d, Calendar.MONDAY);//获取任意时间所在周的周一
				monday = getMondayOffset(monday, dayofweek);
				newRow.set(i, monday);
			} else {
				newRow.set(i, row.get(i));
			}
		}
		return newRow;
	}


	/**
	 *指定时间到 周的 周一
	 * @param baseDate
	 * @param firstDay 周起始日
	 * @return
	 */
	public static Date getTheWeekStart(Date baseDate, int firstDay){
		// A firstDay of Calendar.MONDAY makes weeks start on Monday, so setting DAY_OF_WEEK to
		// Monday moves back to that week's Monday. A Sunday therefore maps to the Monday six days
		// earlier, not the next day.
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
		// Matching is case-insensitive. A null or unrecognised value leaves the offset at zero,
		// giving Monday. Example: "thu" adds three days of milliseconds, giving Thursday midnight.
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

		// A null Monday leaves the base at zero milliseconds, so the result is the epoch plus the
		// offset.
		if(monday != null){
			time = monday.getTime();
		}
		//周一的时间戳加上偏移量即为指定周几的时间戳
		return new Date(time + offsetMillis);
	}
}
