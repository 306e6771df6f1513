/*
 * Collapses each group of rows into one summary row and derives yearly consumption statistics from
 * it. In reduce, the first row of the group becomes the accumulator. Each later row is merged into
 * it field by field through helpers that add, take the maximum or minimum, OR flags, or union
 * comma lists. The twelve per-month order counts and quantities then feed quarter flags, averages
 * and standard deviations, written back into the same row. Month day counts are computed once in
 * the constructor from the calculation date. All field access goes through the name-to-index map
 * built there.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**
 * 汇总处理函数
 */
public class Target4TimeHandlerReduceGroupFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 640177612772637302L;

	/**
	 * Describes both the input rows and the output row, because reduce writes results into an
	 * input row rather than building a new one.
	 */
	private RowMeta rowMeta;

	// 根据当前日期推算
	private Map<Integer, Integer> offSetRelMonthDays = new HashMap<>(16);

	/**
	 * Maps each field name to its column index. Every name used in reduce must exist in rowMeta,
	 * since a missing name yields a null index.
	 */
	private Map<String, Integer> nameRelIndex = new HashMap<>(16);
	/**
	 * Reference date for month lengths and month offsets. It stays at the current time when no
	 * calcTime is given.
	 */
	private Calendar curDate = Calendar.getInstance();

	public Target4TimeHandlerReduceGroupFunction(RowMeta rowMeta, Date calcTime) {
		this.rowMeta = rowMeta;
		for (Field field : rowMeta.getFields()) {
			nameRelIndex.put(field.getName(), rowMeta.getFieldIndex(field.getName()));
		}
		if (calcTime != null) {
			curDate.setTime(calcTime);
		}
		// Must run after curDate is set, because the month lengths are counted back from it.
		this.initOffSetRelMonthDays();
	}

	/**
	 * 初始化推算月份天数
	 */
	private void initOffSetRelMonthDays() {
		// Fills keys 1 to 12 with the day count of the month that many months before curDate's
		// month. For a calculation month of March, key 1 holds February's length and key 2
		// January's 31.
		Calendar calendar = Calendar.getInstance();
		for (int i = 1; i < 13; i++) {
			calendar.setTime(curDate.getTime());
			// Moving to day 1 before shifting months keeps the month arithmetic from clamping on
			// days such as the 31st.
			calendar.set(Calendar.DATE, 1);
			calendar.add(Calendar.MONTH, -i + 1);
			// Stepping back one day from the first of month (i-1) back lands on the last day of
			// month i back, whose day number is that month's length.
			calendar.add(Calendar.DATE, -1);
			// 获取前 N 月天数
			offSetRelMonthDays.put(i, calendar.get(Calendar.DATE));
		}
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		// 临时记录结果
		RowX newRow = null;
		// The group's first row is kept as the accumulator and mutated in place. A single-row
		// group is therefore emitted with only the derived fields filled.
		for (RowX row : rows) {
			if (newRow == null) {
				newRow = row;
				continue;
			}
			// 相加
			this.sumBigDecimal("qty", newRow, row);
			// Sums treat a null on either side as zero, so after any merge these fields are never
			// null.
			this.sumBigDecimal("qty12m", newRow, row);
			this.sumBigDecimal("insupplyqty", newRow, row);
			this.sumBigDecimal("custosupplyqty", newRow, row);
			this.sumInt("ordercountall", newRow, row);
			this.sumInt("ordercount1", newRow, row);
			this.sumInt("ordercount2", newRow, row);
			this.sumInt("ordercount3", newRow, row);
			this.sumInt("ordercount4", newRow, row);
			this.sumInt("ordercount5", newRow, row);
			this.sumInt("ordercount6", newRow, row);
			this.sumInt("ordercount7", newRow, row);
			this.sumInt("ordercount8", newRow, row);
			this.sumInt("ordercount9", newRow, row);
			this.sumInt("ordercount10", newRow, row);
			this.sumInt("ordercount11", newRow, row);
			this.sumInt("ordercount12", newRow, row);
			this.sumBigDecimal("mqty1", newRow, row);
			this.sumBigDecimal("mqty2", newRow, row);
			this.sumBigDecimal("mqty3", newRow, row);
			this.sumBigDecimal("mqty4", newRow, row);
			this.sumBigDecimal("mqty5", newRow, row);
			this.sumBigDecimal("mqty6", newRow, row);
			this.sumBigDecimal("mqty7", newRow, row);
			this.sumBigDecimal("mqty8", newRow, row);
			this.sumBigDecimal("mqty9", newRow, row);
			this.sumBigDecimal("mqty10", newRow, row);
			this.sumBigDecimal("mqty11", newRow, row);
			this.sumBigDecimal("mqty12", newRow, row);
			// 取最大
			this.maxBoolean("isgeneral", newRow, row);
			// Flags become true if any row in the group has them true.
			this.maxBoolean("islongcyclemater", newRow, row);
			this.maxBoolean("materialchange", newRow, row);
			this.maxBoolean("shelflife", newRow, row);
			// 最大
			this.maxBoolean("targetflag", newRow, row);
			// 最大值
			this.maxBigDecimal("avgdelivery", newRow, row);
			// Maxima are taken with nulls counted as zero.
			this.maxBigDecimal("longcycle", newRow, row);
			// 最早日期
			this.minDate("actualintime", newRow, row);
			// 最早申请
			this.minDate("reqtime", newRow, row);
			// 最晚日期
			this.maxDate("actualleavetime", newRow, row);
			// 拼接字符串
			this.groupConcat("atachapterno", newRow, row);
			this.groupConcat("conmtypename", newRow, row);
			this.groupConcat("conmtypenumber", newRow, row);
			this.groupConcat("conmtypeid", newRow, row);
			this.groupConcat("supplyresp", newRow, row);
		}
		// An empty group produces no output row.
		if (newRow == null) {
			return;
		}
		// 12月消耗数据
		Map<Integer, Integer> countMap = new HashMap<>(16);
		// 消耗总量-标准差-月
		List<BigDecimal> monthstandadevList = new ArrayList<>(16);
		// 消耗总量-标准差-12月
		List<BigDecimal> standadev12mList = new ArrayList<>(16);
		// 日均消耗总量-标准差-月
		List<BigDecimal> daystandadevList = new ArrayList<>(16);
		// 日均消耗总量-标准差-12月
		List<BigDecimal> daystandadev12mList = new ArrayList<>(16);
		// Index i pairs ordercount{i} with mqty{i}. A month counts as consumed only when its
		// summed order count is positive.
		for (int i = 1; i < 13; i++) {
			// 订单数量
			Integer count = newRow.getInteger(nameRelIndex.get("ordercount" + i));
			// 有消耗
			if (count != null && count > 0) {
				// countMap collects only consumed months, so its size is the number of consumed
				// months.
				countMap.put(i, count);
				// 月消耗数量
				BigDecimal mqty = newRow.getBigDecimal(nameRelIndex.get("mqty" + i));
				if (mqty == null) {
					mqty = BigDecimal.ZERO;
				}
				// 数量
				monthstandadevList.add(mqty);
				// The 12-month list gets a value for every month: consumed months add their
				// quantity here, and other months add zero in the else branch. It always has 12
				// entries, while the monthly list has only consumed ones.
				standadev12mList.add(mqty);
				// 日均消耗数量
				BigDecimal daystandadevAvg = mqty.divide(new BigDecimal(offSetRelMonthDays.getOrDefault(i, 30)), 10, BigDecimal.ROUND_HALF_UP);
				daystandadevList.add(daystandadevAvg);
				daystandadev12mList.add(daystandadevAvg);
			}
			// 无消耗
			else {
				standadev12mList.add(BigDecimal.ZERO);
				// 日均消耗数量
				daystandadev12mList.add(BigDecimal.ZERO);
			}
		}
		// 各季度是否有消耗
		String quarter1 = countMap.keySet().stream().anyMatch(o -> o >= 1 && o <= 3) ? "1" : "0";
		// Month keys 1–3 set quarter1, 4–6 quarter2, 7–9 quarter3 and 10–12 quarter4. Each flag is
		// "1" if any month in its range is consumed.
		String quarter2 = countMap.keySet().stream().anyMatch(o -> o >= 4 && o <= 6) ? "1" : "0";
		String quarter3 = countMap.keySet().stream().anyMatch(o -> o >= 7 && o <= 9) ? "1" : "0";
		String quarter4 = countMap.keySet().stream().anyMatch(o -> o >= 10 && o <= 12) ? "1" : "0";
		// 4位 bit 码
		String qcode = quarter1 + quarter2 + quarter3 + quarter4;
		// 设置
		newRow.set(nameRelIndex.get("quarter1"), quarter1);
		newRow.set(nameRelIndex.get("quarter2"), quarter2);
		newRow.set(nameRelIndex.get("quarter3"), quarter3);
		newRow.set(nameRelIndex.get("quarter4"), quarter4);
		// Consumption only in months 2 and 11 gives qcode "1001".
		newRow.set(nameRelIndex.get("qcode"), qcode);
		// 有消耗月
		int usemonthcount = countMap.size();
		newRow.set(nameRelIndex.get("usemonthcount"), usemonthcount);
		// 12月消耗
		BigDecimal qty12m = newRow.getBigDecimal(nameRelIndex.get("qty12m"));
		if (qty12m == null) {
			qty12m = BigDecimal.ZERO;
		}
		// Skipped when no month is consumed, which avoids dividing by zero, so averageqty is left
		// as it came from the first row.
		if (usemonthcount > 0) {
			// 平均每月消耗
			newRow.set(nameRelIndex.get("averageqty"), qty12m.divide(new BigDecimal(usemonthcount), 10, BigDecimal.ROUND_HALF_UP));
		}
		// 平均每月消耗(12月)
		newRow.set(nameRelIndex.get("averageqty12m"), qty12m.divide(new BigDecimal(12), 10, BigDecimal.ROUND_HALF_UP));
		// Divides qty12m by the days covered by consumed months, 365 × usemonthcount / 12.
		// Example: qty12m 730 with 6 consumed months gives 730 / 182.5 = 4.
		if (usemonthcount > 0) {
			// 商品平均日消耗量(有消耗月)
			newRow.set(nameRelIndex.get("averagedayqty"), qty12m.divide(new BigDecimal(365).multiply(new BigDecimal(usemonthcount)).divide(new BigDecimal(12), 10, BigDecimal.ROUND_HALF_UP), 10, BigDecimal.ROUND_HALF_UP));
		}
		// 商品平均日消耗量(全年)
		newRow.set(nameRelIndex.get("averageyearqty"), qty12m.divide(new BigDecimal(365), 10, BigDecimal.ROUND_HALF_UP));
		// 消耗总量-标准差-月
		BigDecimal monthstandadev = this.variance(monthstandadevList);
		// The monthly deviation uses only consumed months. It is null when fewer than two months
		// are consumed.
		newRow.set(nameRelIndex.get("monthstandadev"), monthstandadev);
		// 消耗总量-标准差-12月
		BigDecimal standadev12m = this.variance(standadev12mList);
		// Zeros for idle months are included here, so this deviation is spread over all 12 months.
		newRow.set(nameRelIndex.get("standadev12m"), standadev12m);
		// 日均消耗总量-标准差-月
		BigDecimal daystandadev = this.variance(daystandadevList);
		newRow.set(nameRelIndex.get("daystandadev"), daystandadev);
		// 日均消耗总量-标准差-12月
		BigDecimal daystandadev12m = this.variance(daystandadev12mList);
		newRow.set(nameRelIndex.get("daystandadev12m"), daystandadev12m);
		// 清空
		newRow.set(nameRelIndex.get("customer"), null);
		// These fields are set to null so the merged row keeps no per-row values inherited from
		// the first row.
		newRow.set(nameRelIndex.get("actype"), null);
		newRow.set(nameRelIndex.get("checktype"), null);
		newRow.set(nameRelIndex.get("beforematerialnumber"), null);
		newRow.set(nameRelIndex.get("beforematerialname"), null);
		newRow.set(nameRelIndex.get("beforeunitname"), null);
		out.collect(newRow);
	}

	/**
	 * 拼接字符串
	 *
	 * @param field
	 * @param newRow
	 * @param row
	 */
	private void groupConcat(String field, RowX newRow, RowX row) {
		// Splits both values on commas into a set, so duplicates collapse and order follows the
		// HashSet, not the input. Example: "A,B" and "B,C" yield the three values A, B, C in set
		// order.
		Set<String> set = new HashSet<>(16);
		String v1 = newRow.getString(nameRelIndex.get(field));
		String v2 = row.getString(nameRelIndex.get(field));
		if (StringUtils.isNotEmpty(v1)) {
			set.addAll(Arrays.asList(v1.split(",")));
		}
		if (StringUtils.isNotEmpty(v2)) {
			set.addAll(Arrays.asList(v2.split(",")));
		}
		// Removes empty entries produced by splits such as "A,,B".
		set.remove("");
		newRow.set(nameRelIndex.get(field), String.join(",", set));
	}

	/**
	 * 最大日期
	 *
	 * @param field
	 * @param newRow
	 * @param row
	 */
	private void maxDate(String field, RowX newRow, RowX row) {
		// When one side is null the other is kept. The result is null only when both are null.
		Date v1 = newRow.getDate(nameRelIndex.get(field));
		Date v2 = row.getDate(nameRelIndex.get(field));
		// 1:null
		if (v1 == null) {
			newRow.set(nameRelIndex.get(field), v2);
		}
		// 2:null
		else if (v2 == null) {
			newRow.set(nameRelIndex.get(field), v1);
		} else {
			// 1:>2
			Date max = (v1.compareTo(v2) > 0) ? v1 : v2;
			newRow.set(nameRelIndex.get(field), max);
		}
	}

	/**
	 * 最小日期
	 *
	 * @param field
	 * @param newRow
	 * @param row
	 */
	private void minDate(String field, RowX newRow, RowX row) {
		// Same null handling as maxDate. For equal dates the second row's instance is kept.
		Date v1 = newRow.getDate(nameRelIndex.get(field));
		Date v2 = row.getDate(nameRelIndex.get(field));
		// 1:null
		if (v1 == null) {
			newRow.set(nameRelIndex.get(field), v2);
		}
		// 2:null
		else if (v2 == null) {
			newRow.set(nameRelIndex.get(field), v1);
		} else {
			// 1:<2
			Date min = (v1.compareTo(v2) < 0) ? v1 : v2;
			newRow.set(nameRelIndex.get(field), min);
		}
	}

	/**
	 * 最大值
	 *
	 * @param field
	 * @param newRow
	 * @param row
	 */
	private void maxBigDecimal(String field, RowX newRow, RowX row) {
		// Nulls count as zero, so the result is never null. A negative value against a null
		// becomes zero.
		BigDecimal v1 = newRow.getBigDecimal(nameRelIndex.get(field));
		BigDecimal v2 = row.getBigDecimal(nameRelIndex.get(field));
		if (v1 == null) {
			v1 = BigDecimal.ZERO;
		}
		if (v2 == null) {
			v2 = BigDecimal.ZERO;
		}
		// 1:>2
		BigDecimal max = (v1.compareTo(v2) > 0) ? v1 : v2;
		newRow.set(nameRelIndex.get(field), max);
	}


	/**
	 * 最大值
	 *
	 * @param field
	 * @param newRow
	 * @param row
	 */
	private void maxBoolean(String field, RowX newRow, RowX row) {
		// Only ever sets true. When neither side is true the field keeps its current value, which
		// may stay null.
		Boolean v1 = newRow.getBoolean(nameRelIndex.get(field));
		Boolean v2 = row.getBoolean(nameRelIndex.get(field));
		if (v1 == null) {
			v1 = false;
		}
		if (v2 == null) {
			v2 = false;
		}
		// 任一为真
		if (v1 || v2) {
			newRow.set(nameRelIndex.get(field), true);
		}
	}

	/**
	 * 合计
	 *
	 * @param field
	 * @param newRow
	 * @param row
	 */
	private void sumBigDecimal(String field, RowX newRow, RowX row) {
		// A null accumulator starts at zero and a null addend is skipped.
		BigDecimal qty = newRow.getBigDecimal(nameRelIndex.get(field));
		BigDecimal qty2 = row.getBigDecimal(nameRelIndex.get(field));
		if (qty == null) {
			qty = BigDecimal.ZERO;
		}
		if (qty2 != null) {
			qty = qty.add(qty2);
		}
		newRow.set(nameRelIndex.get(field), qty);
	}

	/**
	 * 合计
	 *
	 * @param field
	 * @param newRow
	 * @param row
	 */
	private void sumInt(String field, RowX newRow, RowX row) {
		// Integer counterpart of sumBigDecimal, with the same null handling.
		Integer qty = newRow.getInteger(nameRelIndex.get(field));
		Integer qty2 = row.getInteger(nameRelIndex.get(field));
		if (qty == null) {
			qty = 0;
		}
		if (qty2 != null) {
			qty += qty2;
		}
		newRow.set(nameRelIndex.get(field), qty);
	}

	/**
	 * 使用的日期距离计算日期差月份
	 *
	 * @param useDate
	 * @return
	 */
	private int getMonthOffset(Date useDate) {
		// 当前
		int curYear = curDate.get(Calendar.YEAR);
		// Returns how many calendar months useDate lies before curDate. Zero-based month numbers
		// cancel in the subtraction. Example: current month 1 of year Y and use month 10 of year
		// Y-1 give 1 − 10 + 12 = 3.
		int curMonth = curDate.get(Calendar.MONTH);

		// 目标年月
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(useDate);
		int useYear = calendar.get(Calendar.YEAR);
		int useMonth = calendar.get(Calendar.MONTH);

		// 计算
		return (curMonth - useMonth + 12 * (curYear - useYear));
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

	/**
	 * 计算方差后开方
	 * 方差
	 *
	 * @param values
	 * @return
	 */
	private BigDecimal variance(List<BigDecimal> values) {
		// Returns the sample standard deviation, dividing by m − 1, or null for fewer than two
		// values.
		int m = values.size();
		if (m < 2) {
			return null;
		}
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal value : values) {
			sum = sum.add(value);
		}
		// The mean is rounded to 10 decimals before the squared deviations are summed.
		BigDecimal dAve = sum.divide(new BigDecimal(m), 10, BigDecimal.ROUND_HALF_UP);// 求平均值
		BigDecimal dVar = BigDecimal.ZERO;
		for (BigDecimal value : values) {
			dVar = dVar.add(value.subtract(dAve).multiply(value.subtract(dAve)));
		}
		BigDecimal resultBig = dVar.divide(new BigDecimal(m - 1), 10, BigDecimal.ROUND_HALF_UP);
		double result = resultBig.doubleValue();
		// The square root is taken in double precision and then rescaled to 10 decimals. Example:
		// values 2 and 4 give mean 3, variance 2 and about 1.4142135624.
		return BigDecimal.valueOf(Math.sqrt(result)).setScale(10, BigDecimal.ROUND_HALF_UP);

	}
}
