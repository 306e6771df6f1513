/*
 * Numbers the rows of each group 1, 2, 3 and so on, in the order the group yields them, writing
 * the number into seqField and emitting each row as it is. When seqField is empty, the field "seq"
 * is used. The schema is passed through unchanged.
 */
package kd.mmc.mds.mservice.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**
* @description 单据体分录按组依次赋序号
 *
 */
public class PlanDataSeqReduceGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;

    private String seqField;

    public PlanDataSeqReduceGroupFunction(RowMeta rowMeta, String seqField) {
        this.rowMeta = rowMeta;
        if (StringUtils.isEmpty(seqField)) {
            this.seqField = "seq";
        } else {
            this.seqField = seqField;
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        // The counter is local, so numbering restarts at 1 for every group.
        long seq = 0;
        for (RowX row : rows) {
            seq++;
            row.set(rowMeta.getFieldIndex(seqField), seq);
            out.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
