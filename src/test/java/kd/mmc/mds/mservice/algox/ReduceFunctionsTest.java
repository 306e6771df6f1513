/*
 * Checks the group reduce functions of this package by feeding each one a group of hand-built rows
 * and reading back the output rows. Several functions fold a group into one row by summing
 * quantities, OR-ing flags, taking the earliest or latest dates and joining distinct codes. Others
 * emit one row per input, with per-group numbering or quota splits. The twelve-month tests build
 * dates relative to the current month through monthsAgo, so their inputs move with the clock,
 * while the by-time tests pass a fixed calculation date.
 */
package kd.mmc.mds.mservice.algox;

import static kd.mmc.mds.mservice.algox.Rows.assertDecimal;
import static kd.mmc.mds.mservice.algox.Rows.bd;
import static kd.mmc.mds.mservice.algox.Rows.date;
import static kd.mmc.mds.mservice.algox.Rows.get;
import static kd.mmc.mds.mservice.algox.Rows.meta;
import static kd.mmc.mds.mservice.algox.Rows.reduce;
import static kd.mmc.mds.mservice.algox.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import org.junit.jupiter.api.Test;

class ReduceFunctionsTest {

    /**
     * Splits a joined value on commas or slashes into a set, so the asserts do not depend on join
     * order or separator. It throws ClassCastException if the value is not a String.
     */
    private static HashSet<String> split(Object joined) {
        return new HashSet<>(Arrays.asList(((String) joined).split("[,/]")));
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void planDataSeqNumbersEachGroupFromOne() {
        RowMeta meta = meta("name:String", "seq:Long");
        PlanDataSeqReduceGroupFunction function = new PlanDataSeqReduceGroupFunction(meta, null);
        // Rows are numbered 1, 2, 3 in arrival order and keep their other fields. The second
        // reduce call starts again at 1, so no counter carries over from one group to the next.
        List<RowX> first = reduce(function, row(meta, "name", "a"), row(meta, "name", "b"), row(meta, "name", "c"));
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(first.get(0).get(1), first.get(1).get(1), first.get(2).get(1)));
        assertEquals("c", first.get(2).get(0));
        assertEquals(1L, reduce(function, row(meta, "name", "d")).get(0).get(1));
    }

    @Test
    void quotaReduceGivesTheLargestQuotaTheRemainder() {
        // The extra field list given to the constructor, here supplier, is carried into the result
        // layout.
        RowMeta meta = meta("id:Long", "fmaterialid:Long", "fbaseunitid:Long", "fdatenode:Date", "ffcqty:BigDecimal",
                "fprodorg:Long", "totalQty:BigDecimal", "quotaId:Long", "quotamod:BigDecimal", "supplier:Long");
        QuotaReduceGroupFunction function = new QuotaReduceGroupFunction(meta, Arrays.asList("supplier"));
        Date day = date(2026, 3, 2);
        // Rows 1 and 3 share quotaId 5 with totalQty 100 and quotas 0.7 and 0.3. Row 2 has no
        // quotaId.
        List<RowX> out = reduce(function,
                row(meta, "id", 1L, "fmaterialid", 8L, "fdatenode", day, "ffcqty", bd("71"), "totalQty", bd("100"),
                        "quotaId", 5L, "quotamod", bd("0.7"), "supplier", 71L),
                row(meta, "id", 2L, "fmaterialid", 8L, "fdatenode", day, "ffcqty", bd("4"), "totalQty", bd("4"),
                        "quotamod", bd("0.5"), "supplier", 50L),
                row(meta, "id", 3L, "fmaterialid", 8L, "fdatenode", day, "ffcqty", bd("30"), "totalQty", bd("100"),
                        "quotaId", 5L, "quotamod", bd("0.3"), "supplier", 30L));
        RowMeta result = function.getResultRowMeta();
        // The result has 7 fields. Field 0 is the id, used below to look rows up because the test
        // does not rely on output order.
        assertEquals(7, result.getFieldCount());
        Map<Object, RowX> byId = new HashMap<>();
        for (RowX row : out) {
            byId.put(row.get(0), row);
        }
        assertEquals(3, byId.size());
        // Row 3 keeps 30, row 1's 71 becomes 70 = 100 − 30, and the unquoted row 2 keeps 4.
        assertDecimal("30", get(result, byId.get(3L), "ffcqty"));
        assertDecimal("70", get(result, byId.get(1L), "ffcqty"));
        assertDecimal("4", get(result, byId.get(2L), "ffcqty"));
        assertEquals(71L, get(result, byId.get(1L), "supplier"));
        assertEquals(day, get(result, byId.get(1L), "fdatenode"));
    }

    @Test
    void quotaReducePassesAnUnquotedRowWithoutQuotamodThrough() {
        RowMeta meta = meta("id:Long", "fmaterialid:Long", "fbaseunitid:Long", "fdatenode:Date", "ffcqty:BigDecimal",
                "fprodorg:Long", "totalQty:BigDecimal", "quotaId:Long", "quotamod:BigDecimal");
        QuotaReduceGroupFunction function = new QuotaReduceGroupFunction(meta, new ArrayList<>());
        // Row 1 is the only quota row, with quota 0.6 and totalQty 10. Row 2 has neither quotaId
        // nor quotamod.
        List<RowX> out = reduce(function,
                row(meta, "id", 1L, "fmaterialid", 8L, "ffcqty", bd("6"), "totalQty", bd("10"), "quotaId", 5L, "quotamod", bd("0.6")),
                row(meta, "id", 2L, "fmaterialid", 8L, "ffcqty", bd("4")));
        // The unquoted row comes out first and unchanged, with its quantity in field 4. The only
        // quota row takes the whole totalQty 10 rather than 10 × 0.6 = 6, which fits the remainder
        // rule above.
        assertEquals(2, out.size());
        assertEquals(2L, out.get(0).get(0));
        assertDecimal("4", out.get(0).get(4));
        assertDecimal("10", out.get(1).get(4));
    }

    @Test
    void planDataConvergePivotsDatedQuantitiesIntoOneEntryRow() {
        // The user id is set before reduce because fedituser and fentrymodifier are expected to
        // carry it.
        RequestContext.get().setCurrUserId(42L);
        RowMeta meta = meta("fmaterialid:Long", "fdatenode:Date", "ffcqty:BigDecimal");
        // Keys are midnight times in milliseconds and values are column suffixes. Mar 1 maps to
        // qty1 and Mar 2 to qty3, which leaves qty2 unmapped.
        Map<Long, String> dateMap = new HashMap<>();
        dateMap.put(date(2026, 3, 1).getTime(), "qty1");
        dateMap.put(date(2026, 3, 2).getTime(), "qty3");
        PlanDataConvergeReduceGroupFunction function = new PlanDataConvergeReduceGroupFunction(meta, dateMap, 9L);
        List<RowX> out = reduce(function,
                row(meta, "fmaterialid", 5L, "fdatenode", date(2026, 3, 1), "ffcqty", bd("12")),
                row(meta, "fmaterialid", 5L, "fdatenode", date(2026, 3, 2), "ffcqty", bd("7.5")));
        RowMeta result = function.getResultRowMeta();
        // The result has 158 fields, with the quantity columns running up to fqty150.
        assertEquals(158, result.getFieldCount());
        assertEquals(1, out.size());
        RowX row = out.get(0);
        // fid is the constructor's 9. The group folds into one row, each mapped day lands in its
        // fqty column, and unmapped columns hold 0.
        assertEquals(9L, get(result, row, "fid"));
        assertNotNull(get(result, row, "fentryid"));
        assertEquals(42L, get(result, row, "fedituser"));
        assertEquals(42L, get(result, row, "fentrymodifier"));
        assertNotNull(get(result, row, "feditdate"));
        assertEquals(5L, get(result, row, "fmaterialid"));
        assertDecimal("12", get(result, row, "fqty1"));
        assertDecimal("0", get(result, row, "fqty2"));
        assertDecimal("7.5", get(result, row, "fqty3"));
        assertDecimal("0", get(result, row, "fqty150"));
    }

    private static final RowMeta USAGE = meta("customer:Long", "actype:Long", "checktype:Long", "materialtype:Long",
            "material:Long", "unit:Long", "qty:BigDecimal", "atachapterno:Long", "materialchange:Boolean", "usedate:Date",
            "supplyresp:String", "beforematerial.number:String", "beforematerial.name:String", "beforeunit.name:String");

    @Test
    void hisUseResultSumsQuantityAndJoinsDistinctChapters() {
        HisUseResultReduceGroupFunction function = new HisUseResultReduceGroupFunction(USAGE);
        // The third row has no qty, so the total is 2 + 3 = 5. Chapter 5 appears twice but is
        // joined once, and customer comes from the first row.
        List<RowX> out = reduce(function,
                row(USAGE, "customer", 1L, "material", 6L, "qty", bd("2"), "atachapterno", 5L),
                row(USAGE, "customer", 2L, "material", 6L, "qty", bd("3"), "atachapterno", 9L),
                row(USAGE, "customer", 2L, "material", 6L, "atachapterno", 5L));
        RowMeta result = function.getResultRowMeta();
        RowX row = out.get(0);
        assertEquals(1L, get(result, row, "customer"));
        assertEquals(6L, get(result, row, "material"));
        assertDecimal("5", get(result, row, "qty"));
        assertEquals(set("5", "9"), split(get(result, row, "atachapterno")));
    }

    /** Midnight of a day in the month that lies monthsBack months before the current one. */
    private static Date monthsAgo(int monthsBack, int day) {
        // The result depends on the current date, so expected values move with the clock, and the
        // time is cleared to midnight. A day past the month's end would roll forward, since
        // Calendar is lenient by default.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static RowX usage(int monthsBack, int day, String qty, String supplyresp) {
        // A null qty leaves the field unset. Every row has customer 1, material 6 and
        // materialchange false.
        return row(USAGE, "customer", 1L, "material", 6L, "qty", qty == null ? null : bd(qty), "materialchange", false,
                "usedate", monthsAgo(monthsBack, day), "supplyresp", supplyresp);
    }

    @Test
    void late12MonthGivesMonthlyStatistics() {
        HisUseResultLate12MonthReduceGroupFunction function = new HisUseResultLate12MonthReduceGroupFunction(USAGE);
        RowMeta result = function.getResultRowMeta();
        // Usage is 10 one month back, 6 two months back, and a row two months back with no
        // quantity.
        RowX row = reduce(function, usage(1, 10, "10", "0"), usage(2, 3, "6", "0"), usage(2, 20, null, "0")).get(0);
        // qty12m = 10 + 6. The quantity-less row still counts as an order, giving ordercountall 3
        // and ordercount2 2.
        assertDecimal("16", get(result, row, "qty12m"));
        assertEquals(2, get(result, row, "usemonthcount"));
        assertEquals(3, get(result, row, "ordercountall"));
        assertEquals(1, get(result, row, "ordercount1"));
        assertEquals(2, get(result, row, "ordercount2"));
        assertEquals(0, get(result, row, "ordercount3"));
        assertDecimal("10", get(result, row, "mqty1"));
        assertDecimal("6", get(result, row, "mqty2"));
        // averageqty = 16 / 2 used months = 8, and averageqty12m = 16 / 12.
        assertDecimal("8", get(result, row, "averageqty"));
        assertDecimal("1.3333333333", get(result, row, "averageqty12m"));
        // monthstandadev is the sample deviation over the used months: mean 8, squared deviations
        // 4 + 4 = 8, divided by 2 − 1, and sqrt 8 ≈ 2.8284271247.
        assertDecimal("2.8284271247", get(result, row, "monthstandadev"));
        assertEquals(1L, get(result, row, "customer"));
    }

    @Test
    void late12MonthWindowSupplySplitAndQuarterCode() {
        HisUseResultLate12MonthReduceGroupFunction function = new HisUseResultLate12MonthReduceGroupFunction(USAGE);
        // The window runs from the first of the month twelve back to the first of the current
        // month.
        Map<String, Date> window = function.getLate12Month();
        assertEquals(monthsAgo(0, 1), window.get("endDate"));
        assertEquals(monthsAgo(12, 1), window.get("startDate"));
        // Thirteen months back lies outside the window, and this is the only row with
        // materialchange true.
        RowX tooOld = usage(13, 28, "100", "1");
        tooOld.set(USAGE.getFieldIndex("materialchange"), true);
        RowMeta result = function.getResultRowMeta();
        // The current-month row on the 1st is left out, so the end is exclusive. The row on the
        // first of month twelve back is kept, so the start is inclusive.
        RowX row = reduce(function, usage(0, 1, "100", "0"), usage(12, 1, "5", "1"), tooOld, usage(5, 2, "3", "0"), usage(4, 9, "2", "2")).get(0);
        // qty12m = 5 + 3 + 2. Rows with supplyresp 0 add to insupplyqty (3), rows with 1 add to
        // custosupplyqty (5), and the row with 2 adds to neither.
        assertDecimal("10", get(result, row, "qty12m"));
        assertDecimal("3", get(result, row, "insupplyqty"));
        assertDecimal("5", get(result, row, "custosupplyqty"));
        // ordercountall counts only the three rows inside the window.
        assertEquals(3, get(result, row, "ordercountall"));
        assertEquals(1, get(result, row, "ordercount12"));
        assertEquals("0101", get(result, row, "qcode"));
        assertEquals("1", get(result, row, "quarter4"));
        assertEquals("0", get(result, row, "quarter1"));
        // materialchange is true although only the out-of-window row set it, so this flag is taken
        // over every row of the group, not just the window.
        assertEquals(true, get(result, row, "materialchange"));
    }

    @Test
    void target4EqMergesTheGroupIntoOneRow() {
        RowMeta meta = meta("material:Long", "qty:BigDecimal", "isgeneral:Boolean", "islongcyclemater:Boolean",
                "materialchange:Boolean", "shelflife:Boolean", "actualintime:Date", "reqtime:Date", "actualleavetime:Date",
                "atachapterno:String");
        // Three rows for material 6 fold into one, each setting a different mix of fields.
        List<RowX> out = reduce(new Target4EqHandlerReduceGroupFunction(meta, null),
                row(meta, "material", 6L, "qty", bd("2"), "isgeneral", false, "actualintime", date(2026, 3, 5),
                        "reqtime", date(2026, 3, 4), "actualleavetime", date(2026, 3, 9), "atachapterno", "1,2"),
                row(meta, "material", 6L, "qty", bd("3"), "isgeneral", true, "shelflife", false,
                        "actualintime", date(2026, 3, 4), "actualleavetime", date(2026, 3, 10), "atachapterno", "2,,3"),
                row(meta, "material", 6L, "islongcyclemater", true, "reqtime", date(2026, 3, 2), "actualleavetime", date(2026, 3, 8)));
        assertEquals(1, out.size());
        RowX row = out.get(0);
        // qty sums 2 + 3, and the third row's missing qty adds nothing. A flag set true in any row
        // stays true.
        assertDecimal("5", get(meta, row, "qty"));
        assertEquals(true, get(meta, row, "isgeneral"));
        assertEquals(true, get(meta, row, "islongcyclemater"));
        // shelflife comes back null although the second row holds false.
        assertNull(get(meta, row, "shelflife"));
        // The earliest actualintime (the 4th) and reqtime (the 2nd) are kept, along with the
        // latest actualleavetime (the 10th).
        assertEquals(date(2026, 3, 4), get(meta, row, "actualintime"));
        assertEquals(date(2026, 3, 2), get(meta, row, "reqtime"));
        assertEquals(date(2026, 3, 10), get(meta, row, "actualleavetime"));
        // The chapter lists 1,2 and 2,,3 merge into distinct codes. The empty piece between the
        // commas is dropped, and the unset value adds nothing.
        assertEquals(set("1", "2", "3"), split(get(meta, row, "atachapterno")));
    }

    /**
     * Builds the 64-field layout the by-time reduce needs: 36 named fields, then ordercount1..12
     * and mqty1..12 interleaved, with quarter1..4 after each of the first four months.
     */
    private static RowMeta target4TimeMeta() {
        List<String> fields = new ArrayList<>(Arrays.asList("qty:BigDecimal", "qty12m:BigDecimal", "insupplyqty:BigDecimal",
                "custosupplyqty:BigDecimal", "ordercountall:Integer", "isgeneral:Boolean", "islongcyclemater:Boolean",
                "materialchange:Boolean", "shelflife:Boolean", "targetflag:Boolean", "avgdelivery:BigDecimal",
                "longcycle:BigDecimal", "actualintime:Date", "reqtime:Date", "actualleavetime:Date", "atachapterno:String",
                "conmtypename:String", "conmtypenumber:String", "conmtypeid:String", "supplyresp:String", "qcode:String",
                "usemonthcount:Integer", "averageqty:BigDecimal", "averageqty12m:BigDecimal", "averagedayqty:BigDecimal",
                "averageyearqty:BigDecimal", "monthstandadev:BigDecimal", "standadev12m:BigDecimal",
                "daystandadev:BigDecimal", "daystandadev12m:BigDecimal", "customer:Long", "actype:Long", "checktype:Long",
                "beforematerialnumber:String", "beforematerialname:String", "beforeunitname:String"));
        for (int i = 1; i <= 12; i++) {
            fields.add("ordercount" + i + ":Integer");
            fields.add("mqty" + i + ":BigDecimal");
            if (i <= 4) {
                fields.add("quarter" + i + ":String");
            }
        }
        return meta(fields.toArray(new String[0]));
    }

    @Test
    void target4TimeMergesAndDerivesStatisticsFromTheCalculationDate() {
        RowMeta meta = target4TimeMeta();
        // With 2024-03-15 as the calculation date, month 1 back is February 2024 (29 days) and
        // month 11 back is April 2023 (30 days).
        Target4TimeHandlerReduceGroupFunction function = new Target4TimeHandlerReduceGroupFunction(meta, date(2024, 3, 15));
        // Row one has 2 orders and 29 in month 1. Row two has 1 order and 29 in month 1, plus 1
        // order and 30 in month 11.
        List<RowX> out = reduce(function,
                row(meta, "qty12m", bd("29"), "ordercount1", 2, "mqty1", bd("29"), "customer", 1L, "actype", 2L,
                        "isgeneral", false, "targetflag", true, "avgdelivery", bd("4"), "reqtime", date(2024, 1, 3),
                        "actualleavetime", date(2024, 1, 9), "supplyresp", "0", "beforematerialname", "old"),
                row(meta, "qty12m", bd("59"), "ordercount1", 1, "mqty1", bd("29"), "ordercount11", 1, "mqty11", bd("30"),
                        "isgeneral", true, "avgdelivery", bd("7"), "reqtime", date(2024, 1, 2),
                        "actualleavetime", date(2024, 1, 5), "supplyresp", "1,0"));
        assertEquals(1, out.size());
        RowX row = out.get(0);
        // Counts and monthly quantities add up (ordercount1 = 3, mqty1 = 58), and months with no
        // data read 0. isgeneral and targetflag are true if any row has them, avgdelivery takes
        // the larger 7, and the dates take the earliest reqtime and the latest actualleavetime.
        assertDecimal("88", get(meta, row, "qty12m"));
        assertEquals(3, get(meta, row, "ordercount1"));
        assertEquals(0, get(meta, row, "ordercount2"));
        assertDecimal("58", get(meta, row, "mqty1"));
        assertEquals(true, get(meta, row, "isgeneral"));
        assertEquals(true, get(meta, row, "targetflag"));
        assertDecimal("7", get(meta, row, "avgdelivery"));
        assertEquals(date(2024, 1, 2), get(meta, row, "reqtime"));
        assertEquals(date(2024, 1, 9), get(meta, row, "actualleavetime"));
        // The supplyresp values 0 and 1,0 merge into distinct codes.
        assertEquals(set("0", "1"), split(get(meta, row, "supplyresp")));
        assertEquals("1001", get(meta, row, "qcode"));
        assertEquals("1", get(meta, row, "quarter4"));
        // Months 1 and 11 hold quantities, so usemonthcount = 2, averageqty = 88 / 2 = 44 and
        // averageqty12m = 88 / 12.
        assertEquals(2, get(meta, row, "usemonthcount"));
        assertDecimal("44", get(meta, row, "averageqty"));
        assertDecimal("7.3333333333", get(meta, row, "averageqty12m"));
        assertDecimal("1.4465753425", get(meta, row, "averagedayqty"));
        // monthstandadev over 58 and 30: mean 44, squared deviations 196 + 196 = 392, divided by 2
        // − 1, and sqrt 392 ≈ 19.7989898732.
        assertDecimal("19.7989898732", get(meta, row, "monthstandadev"));
        // daystandadev uses the per-day rates 58 / 29 = 2 and 30 / 30 = 1: mean 1.5, squared
        // deviations 0.25 + 0.25 = 0.5, divided by 1, and sqrt 0.5 ≈ 0.7071067812.
        assertDecimal("0.7071067812", get(meta, row, "daystandadev"));
        // customer, actype and beforematerialname are cleared even though the first row set them.
        assertNull(get(meta, row, "customer"));
        assertNull(get(meta, row, "actype"));
        assertNull(get(meta, row, "beforematerialname"));
    }

    @Test
    void target4TimeSingleRowWithoutA12MonthQuantityCountsItAsZero() {
        RowMeta meta = target4TimeMeta();
        // A lone row with mqty1 29 and no qty12m.
        RowX row = reduce(new Target4TimeHandlerReduceGroupFunction(meta, date(2024, 3, 15)),
                row(meta, "ordercount1", 1, "mqty1", bd("29"))).get(0);
        // usemonthcount 1 comes from the monthly quantity, while every average built on the
        // missing qty12m is 0 rather than an error.
        assertEquals(1, get(meta, row, "usemonthcount"));
        assertDecimal("0", get(meta, row, "averageqty"));
        assertDecimal("0", get(meta, row, "averageqty12m"));
        assertDecimal("0", get(meta, row, "averageyearqty"));
    }
}
