/*
 * For each co-group key, takes lead-time parameters and three JSON tables (quarter, stock and
 * service factors) from the last right row, or from the default parameters when there are no right
 * rows. For every left row it fills in missing lead-time statistics, looks up the factors, and
 * then derives safety stock, reorder point, economic lot and target stock, each feeding the next.
 * Rows are copied before they are changed, and the output keeps the left layout with one row per
 * left row.
 */
package kd.mmc.mds.mservice.algox;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * <p>按时间序列计算安全库存、再订货点、经济批量和目标库存 </p>
 */
public class ForecastByTimeHandlerCoGroupFunction extends CoGroupFunction
{
    private static final Log logger = LogFactory.getLog(ForecastByTimeHandlerCoGroupFunction.class);

    private static final long serialVersionUID = 640177612772637306L;
    private RowMeta leftRowMeta;
    /**
     * Name-to-position maps are filled once in the constructor. Every name that coGroup uses must
     * exist in the matching layout, because a missing name yields null and fails when unboxed to
     * an index.
     */
    private Map<String, Integer> leftNameRelIndex = new HashMap<>(16);
    private Map<String, Integer> rightNameRelIndex = new HashMap<>(16);
    private DynamicObject defaultParams;

    /**
     * @param leftRowMeta  需要进行循环的行数据
     * @param rightRowMeta 关联的数据源中的行数据
     */
    public ForecastByTimeHandlerCoGroupFunction(RowMeta leftRowMeta, RowMeta rightRowMeta, DynamicObject defaultParams) {
        this.leftRowMeta = leftRowMeta;
        for (Field field : leftRowMeta.getFields()) {
            leftNameRelIndex.put(field.getName(), leftRowMeta.getFieldIndex(field.getName()));
        }
        for (Field field : rightRowMeta.getFields()) {
            rightNameRelIndex.put(field.getName(), rightRowMeta.getFieldIndex(field.getName()));
        }

        this.defaultParams = defaultParams;
    }

    /**
     * 根据右边的参数（或缺省参数）计算左边每行的库存数据
     */
    @Override
    public void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out) {
        String quarterfactorStr = "";
        String stockfactorStr = "";
        String servicefactorStr = "";
        // These zeros are used only when defaultParams is null; otherwise the defaults' own
        // values, possibly null, replace them, and a value still null after the right rows
        // counts as 0.
        BigDecimal deliveryfactorParams = BigDecimal.ZERO;
        BigDecimal deliveryfactornoParams = BigDecimal.ZERO;
        BigDecimal avgdeliveryParams = BigDecimal.ZERO;
        BigDecimal delstandadevParams = BigDecimal.ZERO;

        //获取缺省值
        if (this.defaultParams != null) {
            //季度系数
            quarterfactorStr = this.defaultParams.getString("quarterfactor");
            //库存系数
            stockfactorStr = this.defaultParams.getString("stockfactor");
            //服务水平系数
            servicefactorStr = this.defaultParams.getString("servicefactor");
            //采购提前期（启用保质期）
            deliveryfactorParams = this.defaultParams.getBigDecimal("deliveryfactor");
            //采购提前期（未启用保质期）
            deliveryfactornoParams = this.defaultParams.getBigDecimal("deliveryfactorno");
            //平均采购提前期
            avgdeliveryParams = this.defaultParams.getBigDecimal("avgdelivery");
            //采购提前期时间的标准偏差
            delstandadevParams = this.defaultParams.getBigDecimal("delstandadev");
        }

        //获取右边的数据,可能会重复
        for (RowX row : rightRows) {
            // Every right row overwrites all seven values, so the last right row in the group
            // wins, even where its values are empty or null.
            quarterfactorStr = row.getString(rightNameRelIndex.get("quarterfactor"));
            stockfactorStr = row.getString(rightNameRelIndex.get("stockfactor"));
            servicefactorStr = row.getString(rightNameRelIndex.get("servicefactor"));
            deliveryfactorParams = row.getBigDecimal(rightNameRelIndex.get("deliveryfactor"));
            deliveryfactornoParams = row.getBigDecimal(rightNameRelIndex.get("deliveryfactorno"));
            avgdeliveryParams = row.getBigDecimal(rightNameRelIndex.get("avgdelivery"));
            delstandadevParams = row.getBigDecimal(rightNameRelIndex.get("delstandadev"));
        }
        deliveryfactorParams = (deliveryfactorParams == null ? BigDecimal.ZERO : deliveryfactorParams);
        deliveryfactornoParams = (deliveryfactornoParams == null ? BigDecimal.ZERO : deliveryfactornoParams);
        avgdeliveryParams = (avgdeliveryParams == null ? BigDecimal.ZERO : avgdeliveryParams);
        delstandadevParams = (delstandadevParams == null ? BigDecimal.ZERO : delstandadevParams);
        //季度系数
        List<Map<String, Object>> quarterfactorList = null;
        //库存系数
        List<Map<String, Object>> stockfactorList = null;
        //服务水平
        List<Map<String, Object>> servicefactorList = null;
        // Each table is parsed on its own. A table that fails to parse stays null, and a null
        // table gives a factor of 0.
        try {
            if (StringUtils.isNotEmpty(quarterfactorStr)) {
                quarterfactorList = JSONUtils.cast(quarterfactorStr, List.class, Map.class);
            }
        } catch (IOException e) {
            logger.error(e);
        }
        try {
            if (StringUtils.isNotEmpty(stockfactorStr)) {
                stockfactorList = JSONUtils.cast(stockfactorStr, List.class, Map.class);
            }
        } catch (IOException e) {
            logger.error(e);
        }
        try {
            if (StringUtils.isNotEmpty(servicefactorStr)) {
                servicefactorList = JSONUtils.cast(servicefactorStr, List.class, Map.class);
            }
        } catch (IOException e) {
            logger.error(e);
        }

        //左边的数据
        for (RowX row : leftRows) {
            RowX newRow = copyRow(row);
            //采购提前期时间的标准偏差
            BigDecimal delstandadev = newRow.getBigDecimal(leftNameRelIndex.get("delstandadev"));
            // A value on the row takes precedence, and the group parameter is used only when the
            // row holds null. The chosen value is written back to the row.
            delstandadev = (delstandadev == null ? delstandadevParams : delstandadev);
            //平均采购提前期
            BigDecimal avgdelivery = newRow.getBigDecimal(leftNameRelIndex.get("avgdelivery"));
            avgdelivery = (avgdelivery == null ? avgdeliveryParams : avgdelivery);
            BigDecimal daystandadev = newRow.getBigDecimal(leftNameRelIndex.get("daystandadev"));
            // The daily demand deviation has no parameter fallback, so null counts as 0 and
            // removes that term from the safety-stock variance.
            daystandadev = (daystandadev == null ? BigDecimal.ZERO : daystandadev);
            //设置标准偏差、平均时间
            newRow.set(leftNameRelIndex.get("delstandadev"), delstandadev);
            newRow.set(leftNameRelIndex.get("avgdelivery"), avgdelivery);


            //是否启用保质期
            Boolean shelflife = row.getBoolean(leftNameRelIndex.get("shelflife"));
            shelflife = (shelflife == null ? Boolean.FALSE : shelflife);
            //使用时间月份数
            Integer usemonthcount = newRow.getInteger(leftNameRelIndex.get("usemonthcount"));
            usemonthcount = (usemonthcount == null ? 0 : usemonthcount);
            BigDecimal averagedayqty = newRow.getBigDecimal(leftNameRelIndex.get("averagedayqty"));
            averagedayqty = (averagedayqty == null ? BigDecimal.ZERO : averagedayqty);
            BigDecimal averageqty = newRow.getBigDecimal(leftNameRelIndex.get("averageqty"));
            averageqty = (averageqty == null ? BigDecimal.ZERO : averageqty);

            String qcode = newRow.getString(leftNameRelIndex.get("qcode"));
            //季度系数
            BigDecimal quarterfactor = BigDecimal.ZERO;
            // Codes are matched case-insensitively and the first match wins. No qcode or no match
            // gives 0, which later forces targetstock to 0.
            if (StringUtils.isNotEmpty(qcode) && quarterfactorList != null) {
                for (Map<String, Object> item : quarterfactorList) {
                    String itemQCode = String.valueOf(item.get("quarterCode"));
                    if (qcode.equalsIgnoreCase(itemQCode)) {
                        quarterfactor = new BigDecimal(String.valueOf(item.get("quarterFactor")));
                        break;
                    }
                }
            }
            newRow.set(leftNameRelIndex.get("quarterfactor"), quarterfactor);

            //库存系数
            BigDecimal stockfactor = BigDecimal.ZERO;
            if (stockfactorList != null) {
                // The table is indexed by month count: usemonthcount 3 selects the fourth entry,
                // taking shelfLifeItem or noShelfLifeItem by the shelf-life flag. A count outside
                // 0 to size-1, including a negative one, leaves the factor at 0.
                for (int i = 0; i < stockfactorList.size(); i++) {
                    if (usemonthcount == i) {
                        if (shelflife) { //启用保质期
                            stockfactor = new BigDecimal(String.valueOf(stockfactorList.get(i).get("shelfLifeItem")));
                            break;
                        }
                        stockfactor = new BigDecimal(String.valueOf(stockfactorList.get(i).get("noShelfLifeItem")));
                        break;
                    }
                }
            }
            newRow.set(leftNameRelIndex.get("stockfactor"), stockfactor);

            //服务水平系数
            BigDecimal serviceFactor = BigDecimal.ZERO;
            if (servicefactorList != null) {
                for (int i = 0; i < servicefactorList.size(); i++) {
                    // This uses the same month-count lookup as the stock table.
                    if (usemonthcount == i) {
                        serviceFactor = new BigDecimal(String.valueOf(servicefactorList.get(i).get("serviceFactor")));
                        break;
                    }
                }
                // servicefactor is written only when a table exists. Otherwise the row keeps its
                // copied value, while safestock is still computed with a factor of 0.
                newRow.set(leftNameRelIndex.get("servicefactor"), serviceFactor);
            }

            //采购提前期
            BigDecimal deliveryfactor;
            // The lead-time factor comes only from the group parameters and is chosen by the
            // shelf-life flag; the row's own value is overwritten.
            if (shelflife) {
                deliveryfactor = deliveryfactorParams;
            } else {
                deliveryfactor = deliveryfactornoParams;
            }
            newRow.set(leftNameRelIndex.get("deliveryfactor"), deliveryfactor);

            // 安全库存 = 服务水平系数 * sqrt(avgdelivery * daystandadev² + averagedayqty² * delstandadev²)
            BigDecimal avgDeliveryVariance = avgdelivery.multiply(daystandadev.multiply(daystandadev));
            BigDecimal dayDemandVariance = averagedayqty.multiply(averagedayqty).multiply(delstandadev.multiply(delstandadev));
            BigDecimal sumVariance = avgDeliveryVariance.add(dayDemandVariance);
            // 求平方根
            double sqrtValue = Math.sqrt(sumVariance.doubleValue());
            BigDecimal sqrtScaled = BigDecimal.valueOf(sqrtValue).setScale(10, BigDecimal.ROUND_HALF_UP);
            // 平方根保留10位小数，四舍五入后乘以服务水平系数
            BigDecimal safestock = serviceFactor.multiply(sqrtScaled);

            // 再订货点 = 平均日需求量 * (平均采购提前期 + 采购提前期) + 安全库存
            BigDecimal rop = averagedayqty.multiply(avgdelivery.add(deliveryfactor)).add(safestock);

            // 经济批量
            BigDecimal roq = averageqty.multiply(stockfactor);

            //目标库存 = (再订货点 + 经济批量) * 季度系数
            BigDecimal targetstock = rop.add(roq).multiply(quarterfactor);

            // 赋值到新行上
            newRow.set(leftNameRelIndex.get("safestock"), safestock);
            // Continuing the example with deliveryfactor 1, rop = 16 × (4 + 1) + 20 = 100. With
            // averageqty 30 and stockfactor 2, roq = 60, and quarterfactor 1.1 gives targetstock
            // (100 + 60) × 1.1 = 176.
            newRow.set(leftNameRelIndex.get("rop"), rop);
            newRow.set(leftNameRelIndex.get("roq"), roq);
            // targetstock is 0 whenever no quarter factor matched, whatever rop and roq are.
            newRow.set(leftNameRelIndex.get("targetstock"), targetstock);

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
     * The output uses the left layout, so every field set in coGroup, from delstandadev through
     * targetstock, must already be in it.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.leftRowMeta;
    }

}
