/*
 * For each co-group key, reads adjreason from the first right row and writes it into lastadjreason
 * on a copy of every left row. All other fields pass through unchanged under the left layout, and
 * there is one output row per left row.
 */
package kd.mmc.mds.mservice.algox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

public class GeneralSuggestLastAdjreasonCoGroupFunction extends CoGroupFunction
{
    private static final long serialVersionUID = 640177612772637306L;
    private RowMeta leftRowMeta;
    private Map<String, Integer> leftNameRelIndex = new HashMap<>(16);
    private Map<String, Integer> rightNameRelIndex = new HashMap<>(16);

    /**
     * @param leftRowMeta  需要进行循环的行数据
     * @param rightRowMeta 关联的数据源中的行数据
     */
    public GeneralSuggestLastAdjreasonCoGroupFunction(RowMeta leftRowMeta, RowMeta rightRowMeta) {
        this.leftRowMeta = leftRowMeta;
        for (Field field : leftRowMeta.getFields()) {
            leftNameRelIndex.put(field.getName(), leftRowMeta.getFieldIndex(field.getName()));
        }
        for (Field field : rightRowMeta.getFields()) {
            rightNameRelIndex.put(field.getName(), rightRowMeta.getFieldIndex(field.getName()));
        }
    }

    /**
     * 取右边第一行的调整原因，设置到左边每行的上次调整原因上
     */
    @Override
    public void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out) {
        Iterator<RowX> rightIterator = rightRows.iterator();
        String lastadjreason = "";
        // Only the first right row is read; any further right rows in the group are ignored. With
        // no right rows the reason stays empty.
        if (rightIterator.hasNext()) {
            RowX row = rightIterator.next();
            lastadjreason = row.getString(this.rightNameRelIndex.get("adjreason"));
        }

        for (RowX row : leftRows) {
            RowX newRow = copyRow(row);
            // An empty or null reason leaves the copied lastadjreason value as it was instead of
            // clearing it.
            if (StringUtils.isNotEmpty(lastadjreason)) {
                newRow.set(leftNameRelIndex.get("lastadjreason"), lastadjreason);
            }
            out.collect(newRow);
        }
    }

    /**
     * 复制一行，防止修改输入的行对象
     */
    private RowX copyRow(RowX row) {
        // Copies every position of leftRowMeta into a new RowX, so the caller's input row is never
        // modified.
        RowX newRow = new RowX(this.leftRowMeta.getFieldCount());
        for (int i = 0; i < this.leftRowMeta.getFieldCount(); i++) {
            newRow.set(i, row.get(i));
        }
        return newRow;
    }
    @Override
    public RowMeta getResultRowMeta()
    {
        return this.leftRowMeta;
    }

}
