/*
 * Rebuilds each row with the same schema. A field named as a key in transFieldMap takes the value
 * of its mapped source field, keeping its own value when the source is null. Fields without a
 * non-empty mapping are copied as they are.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
* @description 映射函数：字段有映射字段时取映射字段的值，映射字段值为空时保留原值
 *
 */
public class MroOrderTransMapFunction extends MapFunction {
	private static final long serialVersionUID = 3691049377965116848L;
	
    private RowMeta rowMeta;

    private Map<String, String> transFieldMap;

    public MroOrderTransMapFunction(RowMeta rowMeta,Map<String, String> transFieldMap) {
        this.rowMeta = rowMeta;
        this.transFieldMap=transFieldMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {

        RowX newRow = new RowX(rowMeta.getFieldCount());
        for(int i = 0; i < rowMeta.getFieldCount(); i++) {
        	Field field = rowMeta.getField(i);
            String fieldName = field.getName();
               // 在映射字段Map表中存在
            String trans = transFieldMap.get(fieldName);
            if(StringUtils.isNotEmpty(trans)) {
            	int transIndex = rowMeta.getFieldIndex(trans);
            	Object oldV = row.get(i);
            	Object transV = row.get(transIndex);
            	// Example: with the mapping a to b, a row a=1, b=null keeps a=1, while b=2 gives
            	// a=2.
            	if(transV == null) {
            		newRow.set(i, oldV);
            	}else {
            		newRow.set(i, transV);
            	}
            }else {
            	newRow.set(i, row.get(i));
            }
        }
        return newRow;
    }

}
