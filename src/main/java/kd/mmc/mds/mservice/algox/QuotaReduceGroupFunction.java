/*
 * Merges each group's quota rows into output rows that carry a quota share in ffcqty, with the
 * last row of each material and date run getting the remainder. Rows are read through the input
 * schema in oldRowMeta, and each output row is built by buildRow against the narrower rowMeta.
 * Rows without a quota pass straight through. Quota rows are held back one step, so the previous
 * row can still be changed when the next row shows whether its run has ended.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/*
 * 消耗配额数量
 */
public class QuotaReduceGroupFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 640177612772637307L;
	/**
	 * Output schema: six fixed columns in the order buildRow writes them, then one column per
	 * extra alias.
	 */
	private final RowMeta rowMeta;
	/**
	 * Input schema; every field index that reduce reads is looked up here by name.
	 */
	private final RowMeta oldRowMeta;
	private final List<String> extAlias;

	public QuotaReduceGroupFunction(RowMeta rowMeta, List<String> extAlias) {
		this.extAlias = extAlias;
		this.oldRowMeta = rowMeta;
		// Has to run after the two assignments above, because buildResultRowMeta reads both
		// extAlias and oldRowMeta.
		this.rowMeta = buildResultRowMeta();
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		int idIndex = this.oldRowMeta.getFieldIndex("id");
		int materialidIndex = this.oldRowMeta.getFieldIndex("fmaterialid");
		int baseunitidIndex = this.oldRowMeta.getFieldIndex("fbaseunitid");
		int datenodeIndex = this.oldRowMeta.getFieldIndex("fdatenode");
		int fcqtyIndex = this.oldRowMeta.getFieldIndex("ffcqty");
		int prodorgIndex = this.oldRowMeta.getFieldIndex("fprodorg");
		int totalQtyIndex = this.oldRowMeta.getFieldIndex("totalQty");
		int quotaIdIndex = this.oldRowMeta.getFieldIndex("quotaId");

		RowX preRow = null;
		Long preFmaterialid = 0L;
		Date preDatenode = null;
		BigDecimal preTotalQty = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		// The incoming rows are collected into a list so that they can be sorted before the walk.
		List<RowX> rowsCopy = new ArrayList<>(16);
		for (RowX row : rows) {
			rowsCopy.add(row);
		}
		// Sorting ascending by quotamod fixes which quota row receives the remainder; rows with no
		// quotamod, the unquoted ones, come first.
		rowsCopy = rowsCopy.stream()
				.sorted(Comparator.comparing((RowX row)->row.getBigDecimal(this.oldRowMeta.getFieldIndex("quotamod")), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
		for (RowX row : rowsCopy) {
			Long id = row.getLong(idIndex);
			Long materialid = row.getLong(materialidIndex);
			Long baseunitid = row.getLong(baseunitidIndex);
			Date datenode = row.getDate(datenodeIndex);
			BigDecimal fcqty = row.getBigDecimal(fcqtyIndex);
			if (fcqty == null) {
				fcqty = BigDecimal.ZERO;
			}
			Long prodorg = row.getLong(prodorgIndex);
			BigDecimal totalQty = row.getBigDecimal(totalQtyIndex);
			if (totalQty == null) {
				totalQty =BigDecimal.ZERO;
			}
			Long quotaId = row.getLong(quotaIdIndex);
			// A row with no quota, either null or 0, is emitted at once with its own ffcqty and
			// leaves the pending quota row and the running sum untouched.
			if (quotaId == null || quotaId == 0L) {
				RowX resultRow = buildRow(id, materialid, baseunitid, datenode, fcqty, prodorg, row);
				out.collect(resultRow);
				continue;
			}

			// Example with one material and date: ffcqty 30, 50 and 40, with totalQty 100, are
			// emitted as 30, 50, and then 100 - (30 + 50) = 20.
			if (preRow != null) {
				// 比较前一条物料与当前物料
				if (Objects.equals(materialid, preFmaterialid) && Objects.equals(datenode, preDatenode)) {
					// 累加计算
					qty = qty.add(preRow.getBigDecimal(4));
				} else {
					// 剩余部分
					preRow.set(4, preTotalQty.subtract(qty));
					qty = BigDecimal.ZERO;
				}
				out.collect(preRow);
			}
			// The row is only held here; its ffcqty joins qty when a later row of the same run
			// arrives.
			preFmaterialid = materialid;
			preDatenode = datenode;
			preTotalQty = totalQty;
			preRow = buildRow(id, materialid, baseunitid, datenode, fcqty, prodorg, row);
		}
		// The final held row always ends its run, so it gets the remainder as well.
		if (preRow != null) {
			// 剩余部分
			preRow.set(4, preTotalQty.subtract(qty));
			out.collect(preRow);
		}
	}

	/**
	 * Column 4 is ffcqty, which reduce overwrites by position; the extra aliases are copied by
	 * name from the input row.
	 */
	private RowX buildRow(Long id, Long materialid, Long baseunitid, Date datenode, BigDecimal fcqty, Long prodorg, RowX oldRow) {
		RowX row = new RowX(rowMeta.getFieldCount());
		row.set(0, id);
		row.set(1, materialid);
		row.set(2, baseunitid);
		row.set(3, datenode);
		row.set(4, fcqty);
		row.set(5, prodorg);
		for (String alias : extAlias) {
			row.set(rowMeta.getFieldIndex(alias), oldRow.get(this.oldRowMeta.getFieldIndex(alias)));
		}
		return row;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

	private RowMeta buildResultRowMeta() {
		List<String> fieldNamesList = new ArrayList<>(16);

		fieldNamesList.add("id");
		fieldNamesList.add("fmaterialid");
		fieldNamesList.add("fbaseunitid");
		fieldNamesList.add("fdatenode");
		fieldNamesList.add("ffcqty");
		fieldNamesList.add("fprodorg");

		List<DataType> dataTypesList = new ArrayList<>(16);
		dataTypesList.add(DataType.LongType);
		dataTypesList.add(DataType.LongType);
		dataTypesList.add(DataType.LongType);
		dataTypesList.add(DataType.DateType);
		dataTypesList.add(DataType.BigDecimalType);
		dataTypesList.add(DataType.LongType);
		for (String alias : extAlias) {
			fieldNamesList.add(alias);
			// Each extra column keeps the data type it has in the input schema.
			dataTypesList.add(this.oldRowMeta.getField(alias).getDataType());
		}
		return new RowMeta(fieldNamesList.toArray(new String[0]), dataTypesList.toArray(new DataType[0]));
	}
}
