/*
 * For each left row, computes the selection probability and the baseline demand and emits a copy
 * of the row. The right side only supplies the averaging mode, and the version's default
 * parameters are used as the fallback. Output rows follow the left schema, and right rows are
 * never emitted.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

/*
 * 计算选用概率与基准需求
 */
public class Target4EqHandlerCoGroupFunction extends CoGroupFunction {
	private static final long serialVersionUID = 640177612772637306L;
	private RowMeta leftRowMeta;
	
	private int qtyIndex;// 物料数量
	private int useProbabilityIndex;// 选用概率
	private int useAccountIndex;// 概率统计(采用项)
	private int accountIndex;// 概率统计（全样本）
	private int averageQtyIndex;// 基准需求

	/**
	 * Index is looked up in the right schema, not the left one.
	 */
	private int rightAvgQtyTypeIndex;// 平均数量计算：0=数量，1=数量*选用概率

	private DynamicObject defaultParams;// 当前版本默认参数
	

	
	public Target4EqHandlerCoGroupFunction(RowMeta leftRowMeta, RowMeta rightRowMeta,DynamicObject defaultParams) {
		this.leftRowMeta = leftRowMeta;
		qtyIndex =this.leftRowMeta.getFieldIndex("qty");
		useProbabilityIndex=this.leftRowMeta.getFieldIndex("useprobability");
		useAccountIndex=this.leftRowMeta.getFieldIndex("useaccount");
		accountIndex=this.leftRowMeta.getFieldIndex("account");
		averageQtyIndex=this.leftRowMeta.getFieldIndex("averageqty");

		
		rightAvgQtyTypeIndex = rightRowMeta.getFieldIndex("avgqtytype");
		this.defaultParams=defaultParams;
	}


	

	@Override
	public void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out) {

		String avgQtyType="1";// 平均数量计算：0=数量，1=数量*选用概率
		if(defaultParams!=null) {
			avgQtyType =defaultParams.getString("avgqty");
		}
		// Each right row overwrites the mode, so the last right row decides; with no right rows,
		// the default parameter or "1" applies.
		for(RowX row:rightRows) {
			avgQtyType =row.getString(rightAvgQtyTypeIndex);
		}
		
		for(RowX row:leftRows) {
			RowX newRow = copyRow(row);
			
			BigDecimal useaccount = row.getBigDecimal(useAccountIndex);// 概率统计(采用项)
			useaccount=useaccount==null?BigDecimal.ZERO:useaccount;
			BigDecimal account = row.getBigDecimal(accountIndex);// 概率统计（全样本）
			account=account==null?BigDecimal.ZERO:account;
			
			BigDecimal useprobability =BigDecimal.ZERO;
			//若全样本统计大小等于0，则选用概率为0
			if(account.compareTo(BigDecimal.ZERO) != 0) {
				// 选用概率=概率统计(采用项) / 概率统计（全样本）
				useprobability = useaccount.divide(account, 10, BigDecimal.ROUND_HALF_UP);
			}
			newRow.set(useProbabilityIndex, useprobability);
			
			
			BigDecimal qty = newRow.getBigDecimal(qtyIndex);// 物料数量
			qty=qty==null?BigDecimal.ZERO:qty;
			BigDecimal averageqty =BigDecimal.ZERO;
			// 全样本统计若为0则平均数量为0
			if(account.compareTo(BigDecimal.ZERO) != 0) {
				averageqty = qty.divide(account, 10, BigDecimal.ROUND_HALF_UP);
			}

			// Example: qty 20, account 4 and useaccount 1 give a probability of 0.25 and an
			// average of 5; mode "1" gives 1.25, at scale 20 from the multiplication.
			if("1".equals(avgQtyType)){
				averageqty= averageqty.multiply(useprobability);
			}
			newRow.set(averageQtyIndex, averageqty);
			
			out.collect(newRow);
		}
		

	}



	private RowX copyRow(RowX row) {
		RowX newRow = new RowX(leftRowMeta.getFieldCount());
		for(int i = 0;i<leftRowMeta.getFieldCount();i++) {
			newRow.set(i, row.get(i));
		}
		return newRow;
	}
	

	
	@Override
	public RowMeta getResultRowMeta() {
		// The left schema is returned, because coGroup only emits copies of left rows.
		return this.leftRowMeta;
	}


}
