/*
 * Flags planning result rows as long-cycle materials by comparing each left row's avgdelivery with
 * a longcycle threshold. The threshold starts from defaultParams and is replaced by the value
 * carried on the group's right-hand rows. Each left row is copied with only longcycle and
 * islongcyclemater changed, and the output keeps the left layout.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description:  规划结果(是否为长周期)
 */
public class HisUseResultLongCycleCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 640177612772637306L;

    private RowMeta leftRowMeta;
    private int longCycleIndex;
    private int avgDeliveryIndex;
    private int isLongCycleMaterIndex;
    private int rightLongCycleIndex;
    private DynamicObject defaultParams;

    public HisUseResultLongCycleCoGroupFunction(RowMeta leftRowMeta, RowMeta rightRowMeta, DynamicObject defaultParams) {
        this.leftRowMeta = leftRowMeta;
        this.longCycleIndex = this.leftRowMeta.getFieldIndex("longcycle");
        this.avgDeliveryIndex = this.leftRowMeta.getFieldIndex("avgdelivery");
        this.isLongCycleMaterIndex = this.leftRowMeta.getFieldIndex("islongcyclemater");
        this.rightLongCycleIndex = rightRowMeta.getFieldIndex("longcycle");

        this.defaultParams = defaultParams;
    }

    @Override
    public void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out) {
        BigDecimal longcycle = null;
        if(defaultParams != null){
            longcycle = defaultParams.getBigDecimal("longcycle");
        }
        // With several right rows the last one wins, and a right row holding null clears the
        // default.
        for (RowX row : rightRows) {
            longcycle = row.getBigDecimal(rightLongCycleIndex);
        }
        for (RowX row : leftRows) {
            RowX newRow = copyRow(row);
            BigDecimal avgdelivery = row.getBigDecimal(this.avgDeliveryIndex);
            newRow.set(longCycleIndex, longcycle);
            // islongcyclemater becomes true only when avgdelivery is strictly greater than the
            // threshold, so 30 against 30 gives false; if either value is null the copied flag is
            // left as it was.
            if(longcycle != null && avgdelivery != null ){
                boolean islongcycle = avgdelivery.compareTo(longcycle) > 0;
                newRow.set(isLongCycleMaterIndex, islongcycle);
            }
            // 将结果行发送到下游节点
            out.collect(newRow);

        }
    }

    /**
     * Copies every left column into a new row so the changes are made there rather than on the
     * input row.
     */
    private RowX copyRow(RowX row){
        RowX newRow = new RowX(this.leftRowMeta.getFieldCount());
        for (int i = 0; i < this.leftRowMeta.getFieldCount(); i++){
            newRow.set(i, row.get(i));
        }
        return newRow;
    }

    // 定义结果行的样式
    public RowMeta getResultRowMeta() { return this.leftRowMeta; }
}
