/*
 * Converts each row's material, unit and quantity through a conversion coefficient. It keeps the
 * pre-conversion values in backup columns. The constructor first widens the input schema with any
 * conversion fields it lacks, then resolves every index against that widened schema. map copies
 * the input columns and sets qty from billqty. When a coefficient is present, it swaps in
 * aftermateriel and afterunit and scales the quantity. materialchange records whether a conversion
 * took place.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
* @description 映射函数：物料转换
 */
public class MaterialTransformMapFunction extends MapFunction {
	private static final long serialVersionUID = 3691049377965116848L;

    private RowMeta rowMeta;
    private RowMeta oldRowMeta;

    private int materialIndex;
    private int unitIndex;
    private int qtyIndex;
    private int beforeMaterialIndex;
    private int beforeUnitIndex;
    private int beforeQtyIndex;
    private int coefficientIndex;
    private int aftermaterielIndex;
    private int afterunitIndex;
    private int materialchangeIndex;

    public MaterialTransformMapFunction(RowMeta rowMeta) {
        // The result schema must exist before the indexes are resolved, because fields absent from
        // the input only get positions once they are appended.
        this.rowMeta = buildResultRowMeta(rowMeta);
        materialIndex = this.rowMeta.getFieldIndex("material");
        unitIndex = this.rowMeta.getFieldIndex("unit");
        qtyIndex = this.rowMeta.getFieldIndex("qty");
        beforeMaterialIndex = this.rowMeta.getFieldIndex("beforematerial");
        beforeUnitIndex = this.rowMeta.getFieldIndex("beforeunit");
        beforeQtyIndex = this.rowMeta.getFieldIndex("billqty");
        coefficientIndex = this.rowMeta.getFieldIndex("coefficient");
        aftermaterielIndex = this.rowMeta.getFieldIndex("aftermateriel");
        afterunitIndex = this.rowMeta.getFieldIndex("afterunit");
        materialchangeIndex = this.rowMeta.getFieldIndex("materialchange");
        oldRowMeta=rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = new RowX(rowMeta.getFieldCount());
        // Only input columns are copied; appended columns stay unset until the steps below fill
        // them.
        for(int i=0;i<oldRowMeta.getFieldCount();i++) {
        	newRow.set(i, row.get(i));
        }

        // 当转换系数不为空时进行物料转换
        BigDecimal coefficient = newRow.getBigDecimal(coefficientIndex);
        //备份原始值
        BigDecimal beforeQty = newRow.getBigDecimal(beforeQtyIndex);
        // qty is always overwritten from billqty, so any incoming qty value is discarded.
        newRow.set(beforeMaterialIndex, newRow.get(materialIndex));
        newRow.set(beforeUnitIndex, newRow.get(unitIndex));
        newRow.set(qtyIndex, beforeQty);
        newRow.set(materialchangeIndex, false);
        // Example: billqty 10 and coefficient 2.5 give qty 25, aftermateriel and afterunit as the
        // material and unit, and materialchange true. If billqty is null, the material and unit
        // still switch but qty stays null.
        if(coefficient != null){
        	newRow.set(materialIndex, newRow.get(aftermaterielIndex));
    		newRow.set(unitIndex, newRow.get(afterunitIndex));
        	if(beforeQty != null) {
        	newRow.set(qtyIndex, coefficient.multiply(newRow.getBigDecimal(beforeQtyIndex)));
        	}
        	newRow.set(materialchangeIndex, true);
        } 
        
        return newRow;
    }

    /**
     * Keeps all input fields in their order and appends only the listed names that the input does
     * not already have. Names containing "qty" or "coefficient" (qty, billqty, coefficient) become
     * BigDecimal, materialchange becomes Boolean, and the rest become Long.
     */
    private RowMeta buildResultRowMeta(RowMeta rowMeta) {
        List<String> mainFieldList = new LinkedList<>();
        mainFieldList.add("material");
        mainFieldList.add("unit");
        mainFieldList.add("qty");
        mainFieldList.add("billqty");
        mainFieldList.add("beforematerial");
        mainFieldList.add("beforeunit");
        mainFieldList.add("coefficient");
        mainFieldList.add("aftermateriel");
        mainFieldList.add("afterunit");
        mainFieldList.add("materialchange");

        List<Field> addField = new LinkedList<>(Arrays.asList(rowMeta.getFields()));
        for (String fieldStr : mainFieldList) {
            Field field = rowMeta.getField(fieldStr, false);
            if (field == null) {
            	DataType dataType = DataType.LongType;
            	if(fieldStr.contains("qty") || fieldStr.contains("coefficient")) {
            		dataType = DataType.BigDecimalType;
            	}else if(fieldStr.contains("materialchange")) {
            		dataType=DataType.BooleanType;
            	}
            	field = new Field(fieldStr, dataType);
                addField.add(field);
            }
        }
        return new RowMeta(addField.toArray(new Field[0]));
    }

}
