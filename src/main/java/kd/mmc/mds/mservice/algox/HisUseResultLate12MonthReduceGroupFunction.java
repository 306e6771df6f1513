/*
 * Collapses each group of historical usage rows into one 52-column summary row. The summary covers
 * the twelve whole calendar months before the month in which the function was built. The
 * constructor resolves input column positions by name, fixes the reference date and precomputes
 * each past month's length in days. reduce then walks the group once, bucketing quantities and
 * order counts by month offset (1 = last month, 12 = twelve months back), and afterwards derives
 * totals, averages, standard deviations and quarter flags. The output positions are hard-coded in
 * reduce and must stay aligned with the field order in buildResultRowMeta.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @Description: 历史投料规则明细合并
 */
public class HisUseResultLate12MonthReduceGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 640177612772637302L;

    /**
     * rowMeta is the output layout built by buildResultRowMeta, while oldRowMeta is the input
     * layout that the index fields below point into.
     */
    private RowMeta rowMeta;
    private RowMeta oldRowMeta;
    /**
     * Input column positions are looked up once by name, so reduce can read every row by index.
     */
    private int qtyIndex;
    private int customerIndex;
    private int actypeIndex;
    private int checktypeIndex;
    private int materialtypeIndex;
    private int materialIndex;
    private int unitIndex;
    private int materialchangeIndex;
    private int usedateIndex;
    private int supplyrespIndex;
    private int beforematerialnumberIndex;
    private int beforematerialnameIndex;
    private int beforeunitnameIndex;

    /**
     * 每年12个月对应的天数
     */
    private Map<Integer, Integer> offSetRelMonthDays = new HashMap<>(16);
    /**
     * Reference instant taken when the object is created; the twelve-month window, the month
     * offsets and the day counts in offSetRelMonthDays (offset 1 to 12 mapped to that month's
     * length) all derive from it, so the window stays fixed for the life of the function.
     */
    private Calendar curDate = Calendar.getInstance();

    public HisUseResultLate12MonthReduceGroupFunction(RowMeta rowMeta) {
        this.rowMeta = buildResultRowMeta();
        this.oldRowMeta = rowMeta;
        this.qtyIndex = oldRowMeta.getFieldIndex("qty");
        this.customerIndex = oldRowMeta.getFieldIndex("customer");
        this.actypeIndex = oldRowMeta.getFieldIndex("actype");
        this.checktypeIndex = oldRowMeta.getFieldIndex("checktype");
        this.materialtypeIndex = oldRowMeta.getFieldIndex("materialtype");
        this.materialIndex = oldRowMeta.getFieldIndex("material");
        this.unitIndex = oldRowMeta.getFieldIndex("unit");
        this.materialchangeIndex = oldRowMeta.getFieldIndex("materialchange");
        this.usedateIndex = oldRowMeta.getFieldIndex("usedate");
        this.supplyrespIndex = oldRowMeta.getFieldIndex("supplyresp");
        this.beforematerialnumberIndex = oldRowMeta.getFieldIndex("beforematerial.number");
        this.beforematerialnameIndex = oldRowMeta.getFieldIndex("beforematerial.name");
        this.beforeunitnameIndex = oldRowMeta.getFieldIndex("beforeunit.name");

        // Fills offsets 1 to 12 once, so reduce looks up month lengths without recomputing them
        // for each group.
        initOffSetRelMonthDays();
    }

    /**
     * 根据当前日期初始化 12个月偏移关系数据
     */
    private void initOffSetRelMonthDays() {
        Calendar calendar = Calendar.getInstance();
        for (int i = 1; i < 13; i++) {
            // Resetting from curDate on every pass keeps the shifts from earlier iterations from
            // accumulating.
            calendar.setTime(curDate.getTime());
            // Moving to day 1, back i-1 months, then back one day lands on the last day of the
            // month i months before curDate, and its day-of-month is that month's length; with
            // curDate in a March of a leap year, offset 1 gives 29 and offset 2 gives 31.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -i + 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            offSetRelMonthDays.put(i, calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        BigDecimal qty12m = BigDecimal.ZERO;
        BigDecimal insupplyqty = BigDecimal.ZERO;
        BigDecimal custosupplyqty = BigDecimal.ZERO;
        int usemonthcount = 0; // 计算使用12个月月份计数
        Integer ordercountall = 0; // 订单计数汇总(12个月)
        boolean materialchange = false;
        Map<Integer, Integer> countMap = new HashMap<>(16); // 按月订单计数
        Map<Integer, BigDecimal> qtyMap = new HashMap<>(16);// 按月订单

        // Distinct before-material triples are keyed by their underscore-joined text, so repeats
        // across rows collapse to one entry.
        Map<String, String[]> beforeMaterialMap = new HashMap<>(16);

        RowX newRow = null;
        for (RowX row : rows) {
            // The six key columns are copied from the first row of the group only.
            if (newRow == null) {
                newRow = buildRow(row);
            }

            // materialchange is an OR over every row of the group, including rows outside the
            // window.
            if(row.getBoolean(materialchangeIndex)){
                materialchange = true;
            }

            // 临时用收集
            String beforematerialnumber = row.getString(beforematerialnumberIndex);
            // Nulls become empty strings so the join key and the joined output never contain the
            // text null.
            beforematerialnumber = beforematerialnumber == null ? "" : beforematerialnumber;
            String beforematerialname = row.getString(beforematerialnameIndex);
            beforematerialname = beforematerialname == null ? "" : beforematerialname;
            String beforeunitname = row.getString(beforeunitnameIndex);
            beforeunitname = beforeunitname == null ? "" : beforeunitname;
            String[] beforeMaterial = new String[]{beforematerialnumber, beforematerialname, beforeunitname};
            beforeMaterialMap.put(String.join("_", beforeMaterial), beforeMaterial);

            Date useDate = row.getDate(this.usedateIndex);
            // Rows dated outside the window are dropped from all counts and sums, but their
            // before-material values above are already kept.
            if(!inLate12Month(useDate)){
                continue;
            }
            // Order counts include rows whose qty is null, so a month can count toward
            // usemonthcount and ordercountN while adding nothing to the quantities.
            ordercountall++;
            // The window check above guarantees the offset is between 1 and 12.
            int offset = getMonthOffset(useDate);
            Integer ordercount = countMap.get(offset);
            if(ordercount == null){
                ordercount = 1;
            }else{
                ordercount++;
            }
            countMap.put(offset, ordercount);

            BigDecimal curQty = row.getBigDecimal(this.qtyIndex);
            if (curQty == null) {
                continue;
            }
            String supplyresp = row.getString(this.supplyrespIndex);
            // Supply responsibility 0 and 1 split the quantity into two subtotals; any other value
            // reaches only qty12m, so insupplyqty plus custosupplyqty can be less than qty12m.
            if("0".equals(supplyresp)){
                insupplyqty = insupplyqty.add(curQty);
            } else if("1".equals(supplyresp)){
                custosupplyqty = custosupplyqty.add(curQty);
            }
            qty12m = qty12m.add(curQty);

            // 总数
            BigDecimal mQty = qtyMap.get(offset);
            if(mQty == null){
                mQty = BigDecimal.ZERO.add(curQty);
            }else{
                mQty = mQty.add(curQty);
            }

            qtyMap.put(offset, mQty);
        }
        // An empty group emits no row.
        if (newRow == null) {
            return;
        }

        newRow.set(6, qty12m);
        // Number of distinct month offsets with at least one in-window row, whether or not its qty
        // was null.
        usemonthcount = countMap.size();

        newRow.set(9, usemonthcount);
        newRow.set(18, ordercountall);
        newRow.set(48, materialchange);

        List<BigDecimal> monthstandadevList = new LinkedList<>();
        List<BigDecimal> standadev12mList = new LinkedList<>();
        List<BigDecimal> daystandadevList = new LinkedList<>();
        List<BigDecimal> daystandadev12mList = new LinkedList<>();
        // Slots 19 to 30 take order counts and slots 36 to 47 take monthly quantities for offsets
        // 1 to 12, with months that have no entry written as zero.
        for(int i = 1; i < 13; i++){
            Integer ordercount = countMap.get(i);
            BigDecimal mqty = qtyMap.get(i);
            if (ordercount != null){
                newRow.set(18 + i, ordercount);
            }else{
                newRow.set(18 + i , 0);
            }
            if(mqty != null){
                newRow.set(35 + i, mqty);

                // monthstandadevList holds only months that had quantity, while standadev12mList
                // pads missing months with zero to always hold twelve values.
                monthstandadevList.add(mqty);
                standadev12mList.add(mqty);

                // 补齐-日算法
                BigDecimal daystandadevAvg = mqty.divide(new BigDecimal(offSetRelMonthDays.getOrDefault(i, 30)), 10, BigDecimal.ROUND_HALF_UP);
                daystandadevList.add(daystandadevAvg);
                daystandadev12mList.add(daystandadevAvg);
            }else{
                newRow.set(35 + i, BigDecimal.ZERO);
                standadev12mList.add(BigDecimal.ZERO);
                daystandadev12mList.add(BigDecimal.ZERO);
            }
        }

        newRow.set(7, insupplyqty);
        newRow.set(8, custosupplyqty);

        // When no month had an in-window row, averageqty (slot 10) and averagedayqty (slot 12) are
        // left unset.
        if(usemonthcount > 0){
            newRow.set(10, qty12m.divide(new BigDecimal(usemonthcount), 10, BigDecimal.ROUND_HALF_UP));
        }

        // averageqty12m spreads the total over all twelve months regardless of how many were used.
        newRow.set(11, qty12m.divide(new BigDecimal(12), 10, BigDecimal.ROUND_HALF_UP));
        if(usemonthcount > 0){
            // Divides by the days in the used months, approximated as 365 * usemonthcount / 12;
            // usemonthcount 6 gives 182.5 days, so a total of 365 yields 2.
            newRow.set(12, qty12m.divide(new BigDecimal(365 * usemonthcount).divide(new BigDecimal(12), 10, BigDecimal.ROUND_HALF_UP), 10, BigDecimal.ROUND_HALF_UP));
        }
        newRow.set(13, qty12m.divide(new BigDecimal(365), 10, BigDecimal.ROUND_HALF_UP));

        // 投料点月方差
        BigDecimal monthstandadev = variance(monthstandadevList);
        newRow.set(14,  monthstandadev);
        BigDecimal standadev12m = variance(standadev12mList);
        newRow.set(15,  standadev12m);

        // 补齐-日算法
        BigDecimal daystandadev = variance(daystandadevList);
        newRow.set(16, daystandadev);
        BigDecimal daystandadev12m = variance(daystandadev12mList);
        newRow.set(17, daystandadev12m);


        // 季度订单部分
        String quarter1 = countMap.keySet().stream().anyMatch(offset -> offset >= 1 && offset <= 3)?"1":"0";
        String quarter2 = countMap.keySet().stream().anyMatch(offset -> offset >= 4 && offset <= 6)?"1":"0";
        String quarter3 = countMap.keySet().stream().anyMatch(offset -> offset >= 7 && offset <= 9)?"1":"0";
        String quarter4 = countMap.keySet().stream().anyMatch(offset -> offset >= 10 && offset <= 12)?"1":"0";
        String qcode = quarter1 + quarter2 + quarter3 + quarter4;

        newRow.set(31, qcode);
        newRow.set(32, quarter1);
        newRow.set(33, quarter2);
        newRow.set(34, quarter3);
        newRow.set(35, quarter4);

        Collection<String[]> values = beforeMaterialMap.values();
        // Each slot joins one column of the distinct triples with a slash; the order follows
        // HashMap iteration rather than input order, but it is the same in all three slots because
        // they iterate the same unchanged collection.
        newRow.set(49, values.stream().map(o -> o[0]).collect(Collectors.joining("/")));
        newRow.set(50, values.stream().map(o -> o[1]).collect(Collectors.joining("/")));
        newRow.set(51, values.stream().map(o -> o[2]).collect(Collectors.joining("/")));

        // 将结果行发送到下游节点
        out.collect(newRow);

    }


    /**
     * Counts whole calendar months between curDate and useDate, ignoring days; with curDate in
     * January and useDate in December of the year before, it gives 0 - 11 + 12 = 1.
     */
    private int getMonthOffset(Date useDate){
        int curYear = curDate.get(Calendar.YEAR);
        int curMonth = curDate.get(Calendar.MONTH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(useDate);
        int useYear = calendar.get(Calendar.YEAR);
        int useMonth = calendar.get(Calendar.MONTH);
        return curMonth - useMonth + 12 * (curYear - useYear);
    }


    /**
     * Creates a row sized to the 52-field output and fills only the six key columns, leaving the
     * rest to reduce.
     */
    private RowX buildRow(RowX oldRow){
        RowX row = new RowX(this.rowMeta.getFieldCount());
        row.set(0, oldRow.get(this.customerIndex));
        row.set(1, oldRow.get(this.actypeIndex));
        row.set(2, oldRow.get(this.checktypeIndex));
        row.set(3, oldRow.get(this.materialtypeIndex));
        row.set(4, oldRow.get(this.materialIndex));
        row.set(5, oldRow.get(this.unitIndex));
        return row;
    }

    // 定义结果行的样式
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * The slot order here defines the positions that reduce writes by number, so inserting or
     * moving a field means updating those indices.
     */
    private RowMeta buildResultRowMeta() {
        String[] fieldNames = new String[52];
        DataType[] dataTypes = new DataType[52];
        // 指定输出RowMeta
        //按照顺序，指定字段名称及其类型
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

        fieldNames[6] = "qty12m";
        dataTypes[6] = DataType.BigDecimalType;

        fieldNames[7] = "insupplyqty";
        dataTypes[7] = DataType.BigDecimalType;

        fieldNames[8] = "custosupplyqty";
        dataTypes[8] = DataType.BigDecimalType;

        fieldNames[9] = "usemonthcount";
        dataTypes[9] = DataType.IntegerType;

        fieldNames[10] = "averageqty";
        dataTypes[10] = DataType.BigDecimalType;

        fieldNames[11] = "averageqty12m";
        dataTypes[11] = DataType.BigDecimalType;

        fieldNames[12] = "averagedayqty";
        dataTypes[12] = DataType.BigDecimalType;

        fieldNames[13] = "averageyearqty";
        dataTypes[13] = DataType.BigDecimalType;

        fieldNames[14] = "monthstandadev";
        dataTypes[14] = DataType.BigDecimalType;

        fieldNames[15] = "standadev12m";
        dataTypes[15] = DataType.BigDecimalType;

        fieldNames[16] = "daystandadev";
        dataTypes[16] = DataType.BigDecimalType;

        fieldNames[17] = "daystandadev12m";
        dataTypes[17] = DataType.BigDecimalType;

        fieldNames[18] = "ordercountall";
        dataTypes[18] = DataType.IntegerType;

        fieldNames[19] = "ordercount1";
        dataTypes[19] = DataType.IntegerType;

        fieldNames[20] = "ordercount2";
        dataTypes[20] = DataType.IntegerType;

        fieldNames[21] = "ordercount3";
        dataTypes[21] = DataType.IntegerType;

        fieldNames[22] = "ordercount4";
        dataTypes[22] = DataType.IntegerType;

        fieldNames[23] = "ordercount5";
        dataTypes[23] = DataType.IntegerType;

        fieldNames[24] = "ordercount6";
        dataTypes[24] = DataType.IntegerType;

        fieldNames[25] = "ordercount7";
        dataTypes[25] = DataType.IntegerType;

        fieldNames[26] = "ordercount8";
        dataTypes[26] = DataType.IntegerType;

        fieldNames[27] = "ordercount9";
        dataTypes[27] = DataType.IntegerType;

        fieldNames[28] = "ordercount10";
        dataTypes[28] = DataType.IntegerType;

        fieldNames[29] = "ordercount11";
        dataTypes[29] = DataType.IntegerType;

        fieldNames[30] = "ordercount12";
        dataTypes[30] = DataType.IntegerType;

        fieldNames[31] = "qcode";
        dataTypes[31] = DataType.StringType;

        fieldNames[32] = "quarter1";
        dataTypes[32] = DataType.StringType;

        fieldNames[33] = "quarter2";
        dataTypes[33] = DataType.StringType;

        fieldNames[34] = "quarter3";
        dataTypes[34] = DataType.StringType;

        fieldNames[35] = "quarter4";
        dataTypes[35] = DataType.StringType;

        fieldNames[36] = "mqty1";
        dataTypes[36] = DataType.BigDecimalType;

        fieldNames[37] = "mqty2";
        dataTypes[37] = DataType.BigDecimalType;

        fieldNames[38] = "mqty3";
        dataTypes[38] = DataType.BigDecimalType;

        fieldNames[39] = "mqty4";
        dataTypes[39] = DataType.BigDecimalType;

        fieldNames[40] = "mqty5";
        dataTypes[40] = DataType.BigDecimalType;

        fieldNames[41] = "mqty6";
        dataTypes[41] = DataType.BigDecimalType;

        fieldNames[42] = "mqty7";
        dataTypes[42] = DataType.BigDecimalType;

        fieldNames[43] = "mqty8";
        dataTypes[43] = DataType.BigDecimalType;

        fieldNames[44] = "mqty9";
        dataTypes[44] = DataType.BigDecimalType;

        fieldNames[45] = "mqty10";
        dataTypes[45] = DataType.BigDecimalType;

        fieldNames[46] = "mqty11";
        dataTypes[46] = DataType.BigDecimalType;

        fieldNames[47] = "mqty12";
        dataTypes[47] = DataType.BigDecimalType;

        fieldNames[48] = "materialchange";
        dataTypes[48] = DataType.BooleanType;

        fieldNames[49] = "beforematerialnumber";
        dataTypes[49] = DataType.StringType;

        fieldNames[50] = "beforematerialname";
        dataTypes[50] = DataType.StringType;

        fieldNames[51] = "beforeunitname";
        dataTypes[51] = DataType.StringType;

        return new RowMeta(fieldNames, dataTypes);
    }

    /**
     * 标准差算法 <br/>
     * @return 均方差（标准差）
     */
    private BigDecimal variance(List<BigDecimal> values) {
        // Returns the sample standard deviation, not the variance: squared deviations are summed,
        // divided by m - 1, then square-rooted; null for fewer than two values. For 2 and 4 the
        // mean is 3, the squares sum to 2, dividing by 1 gives 2, and the root is 1.4142135624.
        int m = values.size();
        if (m < 2) {
            return null;
        }

        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal value : values) {
            sum = sum.add(value);
        }

        BigDecimal dAve = sum.divide(new BigDecimal(m), 10, BigDecimal.ROUND_HALF_UP);// 求平均值
        BigDecimal dVar = BigDecimal.ZERO;
        for (BigDecimal value : values) {
            dVar = dVar.add( value.subtract(dAve).multiply( value.subtract(dAve)));// 求方差
        }

        BigDecimal resultBig = dVar.divide(new BigDecimal(m - 1), 10, BigDecimal.ROUND_HALF_UP);
        // The square root is taken in double precision and then rescaled to 10 decimal places.
        double result = resultBig.doubleValue();
        result = Math.sqrt(result); // 开方
        return BigDecimal.valueOf(result).setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Builds the window from midnight on the 1st of the month twelve months before curDate up to
     * midnight on the 1st of curDate's own month.
     */
    public Map<String, Date> getLate12Month(){
       Map<String, Date> params = new HashMap<>(16);
       Calendar c = Calendar.getInstance();
       c.setTime(curDate.getTime());
       c.set(Calendar.DAY_OF_MONTH, 1);
       c.set(Calendar.HOUR_OF_DAY, 0);
       c.set(Calendar.MINUTE, 0);
       c.set(Calendar.SECOND, 0);
       c.set(Calendar.MILLISECOND, 0);
       Date endDate = c.getTime(); // 本月1号
       c.add(Calendar.MONTH, -12);
       Date startDate = c.getTime(); // 12个月前

       params.put("startDate", startDate);
       params.put("endDate", endDate);
       return params;
    }

    /**
     * Start is inclusive and end exclusive, so current-month rows are excluded and accepted dates
     * map to offsets 1 to 12; the window is rebuilt on every call.
     */
    private boolean inLate12Month(Date useDate){
        Map<String, Date> params = getLate12Month();
        Date startDate = params.get("startDate");
        Date endDate = params.get("endDate");
        return useDate.compareTo(startDate) >= 0 && useDate.compareTo(endDate) < 0;
    }
}
