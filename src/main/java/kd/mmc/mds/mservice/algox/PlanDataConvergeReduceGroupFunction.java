/*
 * Pivots a group of dated quantity rows into one wide entry row. The row holds fixed header
 * columns, the group-by columns and 150 quantity columns, fqty1 to fqty150, all starting at zero.
 * Each input row's ffcqty is written into the column named "f" plus dateMap's value for that row's
 * fdatenode time. fid comes from the caller; each group gets a new entry id. The editing user and
 * timestamp are captured once in the constructor and shared by every emitted row.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.id.ID;

/**
 * @description 将多条按天聚合的用量的数据汇总成一条
 *
 */
public class PlanDataConvergeReduceGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;
    private RowMeta oldRowMeta;

    private Map<Long, String> dateMap;

    private Long userId;
    private Long fid;
    private Date curDate;


    private String[] groupAlias;

    public PlanDataConvergeReduceGroupFunction(RowMeta rowMeta, Map<Long, String> dateMap, Long fid) {
        // Defaults to grouping by fmaterialid alone.
        this(rowMeta, dateMap, new String[]{"fmaterialid"}, fid);
    }

    public PlanDataConvergeReduceGroupFunction(RowMeta rowMeta, Map<Long, String> dateMap, String[] groupAlias, Long fid) {
        this.oldRowMeta = rowMeta;
        // oldRowMeta must be assigned first, because buildResultRowMeta copies the group field
        // types from it.
        this.rowMeta = buildResultRowMeta(groupAlias);
        this.dateMap = dateMap;
        this.userId = RequestContext.get().getCurrUserId();
        this.fid = fid;
        this.curDate = new Date();
        this.groupAlias = groupAlias;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        RowX resultRow = null;
        // fseq is always written as 0 here.
        long seq = 0;
        for (RowX row : rows) {
            if (resultRow == null) {
                resultRow = buildRow();
                resultRow.set(0, fid);
                resultRow.set(1, ID.genLongId());//fentryid
                resultRow.set(2, userId);//fedituser
                resultRow.set(3, curDate);//feditdate
                resultRow.set(4, curDate);//feditcreatedate
                resultRow.set(5, userId);//fentrymodifier
                resultRow.set(6, seq);//fseq

                // Group-by values come from the group's first row only.
                for (String alias : groupAlias) {// groupby映射过来的维度
                    resultRow.set(rowMeta.getFieldIndex(alias), row.get(oldRowMeta.getFieldIndex(alias)));
                }
            }
            // dateMap is keyed by the date's epoch milliseconds, and its value must complete a
            // column name; a value "qty3" targets fqty3. A later row with the same date overwrites
            // the earlier value instead of adding to it.
            long fdatenode = row.getDate(oldRowMeta.getFieldIndex("fdatenode")).getTime();
            resultRow.set(rowMeta.getFieldIndex("f" + dateMap.get(fdatenode)), row.getBigDecimal(oldRowMeta.getFieldIndex("ffcqty")));
        }
        out.collect(resultRow);
    }

    /**
     * 构建初始的汇总行
     * 需要给qty的所有字段赋初值0
     */
    private RowX buildRow() {
        // Quantity columns with no matching date stay zero rather than null.
        RowX row = new RowX(rowMeta.getFieldCount());
        for (int i = 1; i <= 150; i++) {
            row.set(rowMeta.getFieldIndex("fqty" + i), BigDecimal.ZERO);
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private RowMeta buildResultRowMeta(String[] groupAlias) {
        List<String> fieldNamesList = new ArrayList<>(256);
        List<DataType> dataTypesList = new ArrayList<>(256);
        fieldNamesList.add("fid");
        fieldNamesList.add("fentryid");
        fieldNamesList.add("fedituser");
        fieldNamesList.add("feditdate");
        fieldNamesList.add("feditcreatedate");
        fieldNamesList.add("fentrymodifier");
        fieldNamesList.add("fseq");

        dataTypesList.add(DataType.LongType);
        dataTypesList.add(DataType.LongType);
        dataTypesList.add(DataType.LongType);
        dataTypesList.add(DataType.DateType);
        dataTypesList.add(DataType.DateType);
        dataTypesList.add(DataType.LongType);
        dataTypesList.add(DataType.LongType);

        for (String alias : groupAlias) {
            fieldNamesList.add(alias);
            // Group-by columns keep the data type they have in the input schema.
            dataTypesList.add(oldRowMeta.getField(alias).getDataType());
        }

        for (int i = 1; i <= 150; i++) {
            fieldNamesList.add("fqty" + i);
            dataTypesList.add(DataType.BigDecimalType);
        }

        String[] fieldNames = fieldNamesList.toArray(new String[0]);
        DataType[] dataTypes = dataTypesList.toArray(new DataType[0]);

        return new RowMeta(fieldNames, dataTypes);
    }
}
