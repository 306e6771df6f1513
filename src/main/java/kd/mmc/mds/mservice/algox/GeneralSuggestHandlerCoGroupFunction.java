/*
 * For each co-group key, takes the high and low inventory-level rule codes from the last right
 * row, or from the default parameters when there are no right rows. For every left row it derives
 * calstocklevel from targetstock and forecastqty, or from targetstock alone when isSpecial is set.
 * It then combines that level with specialreq, using the row's calstocklevel code, to get
 * suggestqty. Rows are copied before they are changed, and the output keeps the left layout.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

public class GeneralSuggestHandlerCoGroupFunction extends CoGroupFunction
{
    private static final long serialVersionUID = 640177612772637306L;
    private RowMeta leftRowMeta;
    private Map<String, Integer> leftNameRelIndex = new HashMap<>(16);
    private Map<String, Integer> rightNameRelIndex = new HashMap<>(16);
    private DynamicObject defaultParams;
    /**
     * When true, calstocklevel is always targetstock and the high and low rule codes are ignored.
     */
    private boolean isSpecial;

    /**
     * @param leftRowMeta  需要进行循环的行数据
     * @param rightRowMeta 关联的数据源中的行数据
     */
    public GeneralSuggestHandlerCoGroupFunction(RowMeta leftRowMeta, RowMeta rightRowMeta, DynamicObject defaultParams, boolean isSpecial) {
        this.leftRowMeta = leftRowMeta;
        for (Field field : leftRowMeta.getFields()) {
            leftNameRelIndex.put(field.getName(), leftRowMeta.getFieldIndex(field.getName()));
        }
        for (Field field : rightRowMeta.getFields()) {
            rightNameRelIndex.put(field.getName(), rightRowMeta.getFieldIndex(field.getName()));
        }

        this.defaultParams = defaultParams;
        this.isSpecial = isSpecial;
    }

    /**
     * 计算左边每行的计算库存和建议数量
     */
    @Override
    public void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out) {
        String inventorylevelhigh = "";
        String inventorylevellow = "";
        //获取缺省值
        if (this.defaultParams != null) {
            inventorylevelhigh = this.defaultParams.getString("inventorylevelhigh");
            inventorylevellow = this.defaultParams.getString("inventorylevellow");
        }

        //获取右边的数据,可能会重复
        for (RowX row : rightRows) {
            // Each right row overwrites both codes, so the last right row in the group wins.
            inventorylevelhigh = row.getString(rightNameRelIndex.get("inventorylevelhigh"));
            inventorylevellow = row.getString(rightNameRelIndex.get("inventorylevellow"));
        }


        //左边的数据
        for (RowX row : leftRows) {
            RowX newRow = copyRow(row);
            //目标库存
            BigDecimal targetstock = row.getBigDecimal(leftNameRelIndex.get("targetstock"));
            targetstock = targetstock == null ? BigDecimal.ZERO : targetstock;
            //预测数量
            BigDecimal forecastqty = row.getBigDecimal(leftNameRelIndex.get("forecastqty"));
            forecastqty = forecastqty == null ? BigDecimal.ZERO : forecastqty;
            // 计算库存策略
            String calmethod = row.getString(leftNameRelIndex.get("calstocklevel"));
            // The method code is read from the input row's calstocklevel field before that same
            // field on the copy is overwritten with the computed level. An empty code defaults to
            // "5", which takes the final branch below.
            calmethod = StringUtils.isEmpty(calmethod) ? "5" : calmethod;
            // 特殊需求
            BigDecimal specialreq = row.getBigDecimal(leftNameRelIndex.get("specialreq"));
            specialreq = specialreq == null ? BigDecimal.ZERO : specialreq;

            BigDecimal calstocklevel;
            if (this.isSpecial) calstocklevel = targetstock;
            else{
                String inventorylevel = "";
                // A targetstock at or above forecastqty selects the high rule; otherwise the low
                // rule applies.
                if (targetstock.compareTo(forecastqty) >= 0) {
                    inventorylevel = inventorylevelhigh;
                }else {
                    inventorylevel = inventorylevellow;
                }

                // Code "1" takes targetstock and "2" takes forecastqty. Any other value, including
                // an empty or null code, takes the average.
                if ("1".equalsIgnoreCase(inventorylevel)) {
                    //取目标库存
                    calstocklevel = targetstock;
                }else if ("2".equalsIgnoreCase(inventorylevel)) {
                    //取预测数量
                    calstocklevel = forecastqty;
                }
                else{//取目标库存与预测数量的平均值
                    // For example, targetstock 7 and forecastqty 4 give 11 / 2 = 5.5000000000,
                    // rounded HALF_UP to scale 10.
                    calstocklevel = targetstock.add(forecastqty).divide(new BigDecimal(2), 10, BigDecimal.ROUND_HALF_UP);
                }
            }
            // 设置计算库存
            newRow.set(leftNameRelIndex.get("calstocklevel"), calstocklevel);

            // 建议数量
            BigDecimal suggestqty;
            // With calstocklevel 5.5 and specialreq 8, code "1" gives 8, "2" gives 5.5, "3" gives
            // 13.5 and "4" gives 6.7500000000. Any other code returns 5.5 unchanged.
            if ("1".equals(calmethod)) { // 最大值
                suggestqty = calstocklevel.compareTo(specialreq) > 0 ? calstocklevel : specialreq;
            }else if ("2".equals(calmethod)) { // 最小值
                suggestqty = calstocklevel.compareTo(specialreq) < 0 ? calstocklevel : specialreq;
            }else if ("3".equals(calmethod)) { // 求和
                suggestqty = calstocklevel.add(specialreq);
            }else if ("4".equals(calmethod)) { // 平均值
                suggestqty = calstocklevel.add(specialreq).divide(new BigDecimal(2), 10, BigDecimal.ROUND_HALF_UP);
            }else {
                suggestqty = calstocklevel;
            }
            //赋值结果
            newRow.set(leftNameRelIndex.get("suggestqty"), suggestqty);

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
    /**
     * The output uses the left layout, so calstocklevel and suggestqty must be fields of it.
     */
    @Override
    public RowMeta getResultRowMeta()
    {
        return this.leftRowMeta;
    }

}
