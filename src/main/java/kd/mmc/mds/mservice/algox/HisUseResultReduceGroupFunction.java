/*
 * Collapses each group of usage rows into one summary row. The first row of the group supplies the
 * customer, actype, checktype, materialtype, material and unit values. All qty values in the group
 * are summed. The distinct atachapterno ids are joined into one comma-separated string. The output
 * schema is built here, and getResultRowMeta exposes it to the caller.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @description 汇总每组的实际使用数量及需求单章节服务化id
 */
public class HisUseResultReduceGroupFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 640177612772637306L;
    /**
     * Eight-field output schema from buildResultRowMeta; oldRowMeta is the input schema the
     * indexes below are resolved against.
     */
    private RowMeta rowMeta;
    private RowMeta oldRowMeta;

    private int qtyIndex;//实际使用数量
    private int atachapternoIndex;//需求单章节服务化id

    private int customerIndex;
    private int actypeIndex;
    private int checktypeIndex;
    private int materialtypeIndex;
    private int materialIndex;
    private int unitIndex;
    
    

    /**
     * Field positions are looked up by name once here, so reduce reads input columns by index
     * only.
     */
    public HisUseResultReduceGroupFunction(RowMeta rowMeta) {
        this.rowMeta = buildResultRowMeta();
        this.oldRowMeta = rowMeta;
        qtyIndex = oldRowMeta.getFieldIndex("qty");
        atachapternoIndex = oldRowMeta.getFieldIndex("atachapterno");
        customerIndex = oldRowMeta.getFieldIndex("customer");
        actypeIndex = oldRowMeta.getFieldIndex("actype");
        checktypeIndex = oldRowMeta.getFieldIndex("checktype");
        materialtypeIndex = oldRowMeta.getFieldIndex("materialtype");
        materialIndex = oldRowMeta.getFieldIndex("material");
        unitIndex = oldRowMeta.getFieldIndex("unit");
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
    	RowX newRow = null;
    	//总数量
    	BigDecimal  total = BigDecimal.ZERO;
    	//之前的使用需求单章节服务化id
    	Set<Long> atachapternoIds = new HashSet<>(16);
    	 for (RowX row : rows) {
    		 // Only the first row of a group fills the dimension columns; later rows contribute
    		 // only qty and atachapterno.
    		 if(newRow == null){
    			newRow = buildRow(row);  
    		 }
    		 //当前的使用数量
    		 BigDecimal curQty = row.getBigDecimal(qtyIndex);
    		 // Null quantities are skipped, so a group with no quantities yields zero rather than
    		 // null.
    		 if(null !=curQty) {
    			 total = total.add(curQty);
    		 }
    		 //当前的需求单章节服务化id
        	 Long curatachapterno = row.getLong(atachapternoIndex);
        	 // The HashSet drops duplicate ids, and the joined order follows set iteration, not
        	 // row order; ids 5, 5, 9 give "5,9" or "9,5".
        	 if(curatachapterno != null) {
        		 atachapternoIds.add(curatachapterno);
        	 }
    	 }
    	 // An empty group leaves newRow null, so nothing is emitted for it.
    	 if (newRow != null) {
    		 //总的实际使用数量
    		 newRow.set(6, total);
    		 //总的atachapterno
    		 newRow.set(7, atachapternoIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
    		 out.collect(newRow);
    	 }
    }
    
  /**
   * 生成对应的row
   * */
    private RowX buildRow(RowX oldRow) {
        // Positions 0 to 5 must match the field order in buildResultRowMeta; reduce fills 6 and 7.
        RowX row = new RowX(rowMeta.getFieldCount());
        row.set(0, oldRow.get(customerIndex));
        row.set(1, oldRow.get(actypeIndex));
        row.set(2, oldRow.get(checktypeIndex));
        row.set(3, oldRow.get(materialtypeIndex));
        row.set(4, oldRow.get(materialIndex));
        row.set(5, oldRow.get(unitIndex));
        return row;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private RowMeta buildResultRowMeta() {
        String[] fieldNames = new String[8];
        DataType[] dataTypes = new DataType[8];

        fieldNames[0] = "customer";
        dataTypes[0] = DataType.LongType;
        fieldNames[1] = "actype";
        dataTypes[1] = DataType.LongType;
        fieldNames[2] = "checktype";
        dataTypes[2] = DataType.LongType;
        fieldNames[3] = "materialtype";
        dataTypes[3] = DataType.LongType;
        fieldNames[4] = "material";
        dataTypes[4] = DataType.LongType;
        fieldNames[5] = "unit";
        dataTypes[5] = DataType.LongType;
        
        fieldNames[6] = "qty";
        dataTypes[6] = DataType.BigDecimalType;
        
        fieldNames[7] = "atachapterno";
        dataTypes[7] = DataType.StringType;
        
        
        return new RowMeta(fieldNames, dataTypes);
    }

}
