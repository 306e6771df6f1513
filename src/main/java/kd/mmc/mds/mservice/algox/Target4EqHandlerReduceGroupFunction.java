/*
 * Collapses every group into a single row, merging selected fields across the group's rows by sum,
 * logical or, earliest date, latest date or a de-duplicated comma list. Any other field keeps the
 * value from the group's first row. nameRelIndex, built once from the schema, turns field names
 * into positions for all the merge helpers.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/*
 * 规整 
 */
public class Target4EqHandlerReduceGroupFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 640177612772637302L;

	private RowMeta rowMeta;
	
	/**
	 * Field name to position in rowMeta.
	 */
	private Map<String,Integer> nameRelIndex =new HashMap<>(16);

	private Calendar curDate = Calendar.getInstance();
	
	


	
	public Target4EqHandlerReduceGroupFunction(RowMeta rowMeta,Date calcTime) {
		this.rowMeta = rowMeta;
		for(Field field :rowMeta.getFields()) {
			nameRelIndex.put(field.getName(), rowMeta.getFieldIndex(field.getName()));
		}
		
		if(calcTime!=null) {
			curDate.setTime(calcTime);
		}
	}



	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		RowX newRow=null;
		for(RowX row:rows) {
			if(newRow==null) {
				// The first row object itself serves as the accumulator, and each helper writes
				// into it.
				newRow = row;
			}else {
				sumBigDecimal("qty",newRow,row);//qty字段加
				maxBoolean("isgeneral",newRow,row);//isgeneral选取其中一个是true的
				maxBoolean("islongcyclemater",newRow,row);//islongcyclemater选取其中一个是true的
				maxBoolean("materialchange",newRow,row);//materialchange选取其中一个是true的
				maxBoolean("shelflife",newRow,row);//shelflife选取其中一个是true的
				minDate("actualintime",newRow,row);//actualintime选取其中最小的
				minDate("reqtime",newRow,row);//reqtime选取最小的时间
				maxDate("actualleavetime",newRow,row);//actualleavetime选取最大的
				groupConcat("atachapterno",newRow,row);//atachapterno不同值累加
			}
		}
		
		// An empty group emits nothing.
		if(newRow==null) {return;}
		out.collect(newRow);
	}


	/*
	 * atachapterno不同值累加
	 */
	private void groupConcat(String field, RowX newRow,RowX row) {
		// Example: "A,B" merged with "B,C" gives A, B and C once each, joined in HashSet order, so
		// the original order is not kept.
		Set<String> set = new HashSet<>(16);
		String v1 = newRow.getString(nameRelIndex.get(field));
		String v2 = row.getString(nameRelIndex.get(field));
		if(StringUtils.isNotEmpty(v1)) {
			set.addAll(Arrays.asList(v1.split(",")));
		}
		if(StringUtils.isNotEmpty(v2)) {
			set.addAll(Arrays.asList(v2.split(",")));
		}
		set.remove("");
		newRow.set(nameRelIndex.get(field), String.join(",", set));

	}

	/*
	 * actualleavetime选取最大的
	 */
	private void maxDate(String field, RowX newRow,RowX row) {
		Date v1 = newRow.getDate(nameRelIndex.get(field));
		Date v2 = row.getDate(nameRelIndex.get(field));
		// A null is treated as absent; when both values are null, the field stays null.
		if(v1==null) {
			newRow.set(nameRelIndex.get(field), v2);
		}else if(v2==null) {
			newRow.set(nameRelIndex.get(field), v1);
		}else {
			Date max = v1.compareTo(v2)>0?v1:v2;
			newRow.set(nameRelIndex.get(field), max);
		}

	}

	/*
	 * reqtime选取最小的时间
	 * actualintime选取其中最小的
	 */
	private void minDate(String field, RowX newRow,RowX row) {
		Date v1 = newRow.getDate(nameRelIndex.get(field));
		Date v2 = row.getDate(nameRelIndex.get(field));
		if(v1==null) {
			newRow.set(nameRelIndex.get(field), v2);
		}else if(v2==null) {
			newRow.set(nameRelIndex.get(field), v1);
		}else {
			Date min = v1.compareTo(v2)<0?v1:v2;
			newRow.set(nameRelIndex.get(field), min);
		}
	}

	/*
	 * materialchange 选取其中一个是true的
	 * islongcyclemater 选取其中一个是true的
	 * isgeneral 选取其中一个是true的
	 */
	private void maxBoolean(String field, RowX newRow,RowX row) {
		Boolean v1 = newRow.getBoolean(nameRelIndex.get(field));
		Boolean v2 = row.getBoolean(nameRelIndex.get(field));
		v1=v1==null?false:v1;
		v2=v2==null?false:v2;
		// A null counts as false; when neither value is true, the field is left as it was, so a
		// null stays null.
		if(v1||v2) {
			newRow.set(nameRelIndex.get(field), true);
		}
	}


	/*
	 * 汇总qty字段
	 */
	private void sumBigDecimal(String field, RowX newRow,RowX row) {
		BigDecimal qty = newRow.getBigDecimal(nameRelIndex.get(field));
		BigDecimal qty2 = row.getBigDecimal(nameRelIndex.get(field));
		// A null total starts at zero and a null addend is skipped, so after the first merge the
		// field is never null.
		qty=qty==null?BigDecimal.ZERO:qty;
		if(qty2!=null) {
			qty=qty.add(qty2);
		}
		newRow.set(nameRelIndex.get(field), qty);
		
	}



	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

}
