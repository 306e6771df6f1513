/*
 * Copies each row field by field under the same row meta, replacing only the value at the named
 * entry-id field with a new long from ID.genLongId, so every mapped row gets a new id whatever the
 * input held there.
 */
package kd.mmc.mds.mservice.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;

public class AddEntryidMapFunction extends MapFunction {

    private RowMeta rowMeta;

    private int entryIdFieldIndex;

    public AddEntryidMapFunction(RowMeta rowMeta, String entryIdField) {
        this.rowMeta = rowMeta;
        this.entryIdFieldIndex = rowMeta.getFieldIndex(entryIdField);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = new RowX(this.rowMeta.getFieldCount());
        for (int i = 0; i < this.rowMeta.getFieldCount(); i++) {
            if (this.entryIdFieldIndex == i) {
                // A new value is generated on every map call, so two identical input rows still
                // come out with different entry ids.
                newRow.set(i, ID.genLongId());
            } else {
                newRow.set(i, row.get(i));
            }
        }
        return newRow;
    }
}
