/*
 * For each co-group key, takes a stock-factor table as a JSON string from the last right row, or
 * from the default parameters when there are no right rows. For every left row it then picks a
 * stock factor by use probability and shelf-life flag and sets forecastqty = averageqty × eqcount
 * × stockfactor. Each left row is copied before it is changed, and the output keeps the left row
 * layout. There is one output row per left row, so a group with no left rows emits nothing.
 */
package kd.mmc.mds.mservice.algox;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ForecastByEqHandlerCoGroupFunction extends CoGroupFunction
{
    private static final Log logger = LogFactory.getLog(ForecastByEqHandlerCoGroupFunction.class);

    private static final long serialVersionUID = 640177612772637306L;
    private final RowMeta leftRowMeta;
    /**
     * Positions are resolved once in the constructor. All of them except rightAcStockFactorIndex
     * refer to leftRowMeta, which must contain all six named fields.
     */
    private final int shelflifeIndex, useprobabilityIndex, averageqtyIndex, eqcountIndex, forecastqtyIndex, stockfactorIndex, rightAcStockFactorIndex;
    private final DynamicObject defaultParams;

    /**
     * @param leftRowMeta 需要进行循环的行数据
     * @param rightRowMeta 关联的数据源中的行数据
     */
    public ForecastByEqHandlerCoGroupFunction(RowMeta leftRowMeta, RowMeta rightRowMeta, DynamicObject defaultParams) {
        this.leftRowMeta = leftRowMeta;
        this.shelflifeIndex = this.leftRowMeta.getFieldIndex("shelflife");
        this.useprobabilityIndex = this.leftRowMeta.getFieldIndex("useprobability");
        this.averageqtyIndex = this.leftRowMeta.getFieldIndex("averageqty");
        this.eqcountIndex = this.leftRowMeta.getFieldIndex("eqcount");
        this.forecastqtyIndex = this.leftRowMeta.getFieldIndex("forecastqty");
        this.stockfactorIndex = this.leftRowMeta.getFieldIndex("stockfactor");

        this.rightAcStockFactorIndex = rightRowMeta.getFieldIndex("acstockfactor");

        this.defaultParams = defaultParams;
    }

    /**
     * 按使用概率取库存系数，计算预测数量
     */
    @Override
    public void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out)
    {
        // Stays empty, which means no table and a stock factor of 0, when there are no default
        // parameters and no right rows.
        String acstockfactor = "";

        //获取缺省值
        if (this.defaultParams != null) {
            acstockfactor = this.defaultParams.getString("acstockfactor");
        }

        //获取右边的数据,可能会重复
        for(RowX row : rightRows) {
            // Each right row overwrites the value, so the last right row in the group wins. An
            // empty value there still replaces the default and leaves stockList null.
            acstockfactor = row.getString(this.rightAcStockFactorIndex);
        }

        List<Map<String, Object>> stockList = null;
        if (StringUtils.isNotEmpty(acstockfactor)) {
            try {
                // On a parse error the exception is logged and stockList stays null, so every left
                // row in the group gets stock factor 0 and forecast 0.
                stockList = JSONUtils.cast(acstockfactor, List.class, Map.class);
            } catch (IOException e) {
                logger.error(e);
            }
        }

        //左边的数据
        for(RowX row : leftRows) {
            RowX newRow = copyRow(row);

            Boolean shelflife = row.getBoolean(this.shelflifeIndex);
            shelflife = (shelflife == null ? Boolean.FALSE : shelflife);
            BigDecimal useprobability = row.getBigDecimal(this.useprobabilityIndex);
            useprobability = (useprobability == null ? BigDecimal.ZERO : useprobability);
            BigDecimal stockfactor = BigDecimal.ZERO;

            if (stockList != null) {
                // Thresholds start at 1.0 and drop by 0.1 per table entry. For example,
                // useprobability 0.85 fails 1.0 and 0.9 and matches 0.8, so entry 2 is used. A
                // probability below every threshold that is reached leaves the factor at 0.
                BigDecimal curStock = BigDecimal.ONE;
                for (Map<String, Object> item : stockList) {
                    if (useprobability.compareTo(curStock) >= 0) {
                        if (shelflife) { //启用保质期
                            // A missing key becomes the string "null", which the BigDecimal
                            // constructor rejects with NumberFormatException.
                            stockfactor = new BigDecimal(String.valueOf(item.get("shelfLifeItem")));
                        } else {
                            stockfactor = new BigDecimal(String.valueOf(item.get("noShelfLifeItem")));
                        }
                        break;
                    }
                    curStock = curStock.subtract(new BigDecimal("0.1"));
                }
            }

            // The chosen factor is written even when it is 0, so the output shows which factor
            // produced the forecast.
            newRow.set(this.stockfactorIndex, stockfactor);

            BigDecimal averageqty = newRow.getBigDecimal(this.averageqtyIndex);
            averageqty = (averageqty == null ? BigDecimal.ZERO : averageqty);

            BigDecimal eqcount = newRow.getBigDecimal(this.eqcountIndex);
            eqcount = (eqcount == null ? BigDecimal.ZERO : eqcount);

            //预测数量 = 平均数量 * 设备数量 * 库存系数
            BigDecimal forecastqty = averageqty.multiply(eqcount).multiply(stockfactor);
            // No rounding is applied. For example, averageqty 2.5, eqcount 4 and stockfactor 1.2
            // give 12.00, whose scale is the sum of the operand scales. A null quantity counts as
            // 0 and makes the forecast 0.
            newRow.set(this.forecastqtyIndex, forecastqty);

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
     * The output uses the left layout, so stockfactor and forecastqty must already be fields of
     * it; only their values are set.
     */
    @Override
    public RowMeta getResultRowMeta()
    {
        return this.leftRowMeta;
    }

}
