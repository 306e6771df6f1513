/*
 * Checks the row-by-row map and flat-map functions of this package; each one is fed a hand-built
 * row and its output fields are compared. The date functions share the two-field DATED layout and
 * the mapDay helper, which also checks that the material column passes through unchanged. The
 * quota, validity and material tests each build their own layout and helper. The older kd.bos.algo
 * week function is called directly because it returns a value array rather than a RowX.
 */
package kd.mmc.mds.mservice.algox;

import static kd.mmc.mds.mservice.algox.Rows.assertDecimal;
import static kd.mmc.mds.mservice.algox.Rows.bd;
import static kd.mmc.mds.mservice.algox.Rows.date;
import static kd.mmc.mds.mservice.algox.Rows.get;
import static kd.mmc.mds.mservice.algox.Rows.meta;
import static kd.mmc.mds.mservice.algox.Rows.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import org.junit.jupiter.api.Test;

class MapFunctionsTest {

    private static final RowMeta DATED = meta("material:Long", "day:Date");

    /**
     * Accepts any kd.bos.algox map function, maps a row for material 7, checks that field 0 came
     * through unchanged, and returns field 1, the date.
     */
    private static Object mapDay(kd.bos.algox.MapFunction function, Date day) {
        RowX result = function.map(row(DATED, "material", 7L, "day", day));
        assertEquals(7L, result.get(0));
        return result.get(1);
    }

    @Test
    void addEntryidGivesEveryRowANewId() {
        // Both calls carry the same entryid 1, so the asserts show that each map call draws a
        // fresh id replacing the input value, while the other fields are copied.
        RowMeta meta = meta("entryid:Long", "name:String");
        AddEntryidMapFunction function = new AddEntryidMapFunction(meta, "entryid");
        RowX first = function.map(row(meta, "entryid", 1L, "name", "a"));
        RowX second = function.map(row(meta, "entryid", 1L, "name", "a"));
        assertNotNull(first.get(0));
        assertNotEquals(1L, first.get(0));
        assertNotEquals(first.get(0), second.get(0));
        assertEquals("a", first.get(1));
    }

    @Test
    void dayTransformTruncatesToMidnight() {
        DayTransformMapFunction function = new DayTransformMapFunction(DATED, "day");
        // 14:35 on the 17th truncates to midnight of the same day.
        assertEquals(date(2026, 12, 17), mapDay(function, date(2026, 12, 17, 14, 35)));
    }

    @Test
    void weekTransformMovesToTheChosenWeekday() {
        // 2026-12-17 is a Thursday; its Monday-based week runs from the 14th to the 20th.
        assertEquals(date(2026, 12, 18), mapDay(new WeekTransformMapFunction(DATED, "day", "fri"), date(2026, 12, 17, 9, 0)));
        assertEquals(date(2026, 12, 20), mapDay(new WeekTransformMapFunction(DATED, "day", "Sun"), date(2026, 12, 14, 9, 0)));
    }

    @Test
    void weekTransformTakesASundayBackToItsMondayAndAnUnknownCodeToMonday() {
        // Sunday the 20th belongs to the week that began on Monday the 14th, so Mon moves it back
        // rather than forward.
        assertEquals(date(2026, 12, 14), mapDay(new WeekTransformMapFunction(DATED, "day", "Mon"), date(2026, 12, 20, 23, 0)));
        // An unrecognised code falls back to Monday.
        assertEquals(date(2026, 12, 14), mapDay(new WeekTransformMapFunction(DATED, "day", "xyz"), date(2026, 12, 17, 9, 0)));
    }

    @Test
    void weekTransformByAlgoMapsARowToValues() {
        WeekTransformMapFunctionByAlgo function = new WeekTransformMapFunctionByAlgo(DATED, "day", "Sat");
        // The older function returns a plain Object[] in input field order rather than a RowX.
        // Sunday the 20th with Sat goes back to the 19th.
        Object[] result = function.map(row(DATED, "material", 7L, "day", date(2026, 12, 20, 9, 0)));
        assertArrayEquals(new Object[]{7L, date(2026, 12, 19)}, result);
    }

    @Test
    void dateTransformsKeepAnEmptyDateEmpty() {
        // Each date function maps a null date to null instead of throwing. The last case leaves
        // the day field unset entirely.
        assertNull(mapDay(new DayTransformMapFunction(DATED, "day"), null));
        assertNull(mapDay(new MonthTransformMapFunction(DATED, "day", "Mmid"), null));
        assertNull(mapDay(new WeekTransformMapFunction(DATED, "day", "Fri"), null));
        assertArrayEquals(new Object[]{7L, null}, new WeekTransformMapFunctionByAlgo(DATED, "day", "Fri").map(row(DATED, "material", 7L)));
    }

    @Test
    void monthTransformMovesToTheMiddleOfTheMonth() {
        // Mmid moves any day to the 15th.
        assertEquals(date(2026, 12, 15), mapDay(new MonthTransformMapFunction(DATED, "day", "Mmid"), date(2026, 12, 17, 9, 0)));
    }

    @Test
    void monthTransformBeginningEndAndUnknownCode() {
        assertEquals(date(2026, 12, 1), mapDay(new MonthTransformMapFunction(DATED, "day", "Mbeg"), date(2026, 12, 17, 9, 0)));
        // An unrecognised code such as week behaves like Mbeg, and the codes ignore case: mend in
        // February 2024, a leap year, gives the 29th.
        assertEquals(date(2026, 12, 1), mapDay(new MonthTransformMapFunction(DATED, "day", "week"), date(2026, 12, 17, 9, 0)));
        assertEquals(date(2024, 2, 29), mapDay(new MonthTransformMapFunction(DATED, "day", "mend"), date(2024, 2, 10, 9, 0)));
    }

    @Test
    void mroOrderTransTakesTheMappedValueUnlessItIsNull() {
        RowMeta meta = meta("a:Long", "b:Long", "c:String");
        // The map sends field a to b's value: with b = 2, a becomes 2 and b and c stay the same.
        // When b is unset, a keeps its 1.
        MroOrderTransMapFunction function = new MroOrderTransMapFunction(meta, Collections.singletonMap("a", "b"));
        RowX mapped = function.map(row(meta, "a", 1L, "b", 2L, "c", "x"));
        RowX kept = function.map(row(meta, "a", 1L, "c", "x"));
        assertEquals(2L, mapped.get(0));
        assertEquals(2L, mapped.get(1));
        assertEquals("x", mapped.get(2));
        assertEquals(1L, kept.get(0));
    }

    /**
     * precision is the number of decimals kept for qty × quota, and account carries the rounding
     * code.
     */
    private static final RowMeta QUOTA = meta("qty:BigDecimal", "quota:BigDecimal", "org:Long", "precision:Integer", "account:String");

    /**
     * quota is fixed at 0.5, and the default org given to the constructor is 99.
     */
    private static RowX quota(String qty, Long org, int precision, String account) {
        QuotaMapFunction function = new QuotaMapFunction(QUOTA, "qty", "quota", "org", "precision", "account", 99L);
        return function.map(row(QUOTA, "qty", bd(qty), "quota", bd("0.5"), "org", org, "precision", precision, "account", account));
    }

    @Test
    void quotaMultipliesRoundsAndFillsTheDefaultOrg() {
        // 7 × 0.5 = 3.5 at precision 0 with no rounding code rounds half up to 4, and the missing
        // org becomes 99.
        RowX result = quota("7", null, 0, null);
        assertDecimal("4", result.get(0));
        assertEquals(99L, result.get(2));
    }

    @Test
    void quotaRoundingCodesAndAGivenOrg() {
        // 4.72 x 0.5 = 2.36 and 4.62 x 0.5 = 2.31, at one decimal; half up is the default.
        assertDecimal("2.3", quota("4.72", 5L, 1, "2").get(0));
        assertDecimal("2.4", quota("4.62", 5L, 1, "3").get(0));
        // Code 1 rounds 2.31 half up to 2.3, and the given org 5 is kept instead of the default.
        RowX halfUp = quota("4.62", 5L, 1, "1");
        assertDecimal("2.3", halfUp.get(0));
        assertEquals(5L, halfUp.get(2));
    }

    private static final RowMeta VALIDITY = meta("quotaId:Long", "effectdate:Date", "losedate:Date");

    /**
     * Collects every row the flat-map emits for one validity window and outlook date.
     */
    private static List<RowX> resolve(Date effect, Date lose, Date outlook) {
        List<RowX> out = new ArrayList<>();
        new QuotaResolveMapFunction(VALIDITY, "effectdate", "losedate", outlook)
                .flatMap(row(VALIDITY, "quotaId", 3L, "effectdate", effect, "losedate", lose), out::add);
        return out;
    }

    @Test
    void quotaResolveGivesOneRowADay() {
        // Feb 27 to 08:00 on Mar 1 gives three days, because 2026 has no Feb 29. Field 1 is
        // rewritten to midnight of each day, while losedate keeps its time and quotaId is copied.
        List<RowX> out = resolve(date(2026, 2, 27), date(2026, 3, 1, 8, 0), date(2026, 12, 31));
        assertEquals(3, out.size());
        assertEquals(date(2026, 2, 27), out.get(0).get(1));
        assertEquals(date(2026, 2, 28), out.get(1).get(1));
        assertEquals(date(2026, 3, 1), out.get(2).get(1));
        assertEquals(date(2026, 3, 1, 8, 0), out.get(2).get(2));
        assertEquals(3L, out.get(2).get(0));
    }

    @Test
    void quotaResolveStopsAtTheOutlookDateAndDropsRowsWithoutADate() {
        // The outlook of 18:00 on Mar 2 ends the run after Mar 2, so a ten-day window yields two
        // rows.
        List<RowX> capped = resolve(date(2026, 3, 1), date(2026, 3, 10), date(2026, 3, 2, 18, 0));
        assertEquals(2, capped.size());
        assertEquals(date(2026, 3, 2), capped.get(1).get(1));
        // A missing effect date or lose date yields no rows at all.
        assertTrue(resolve(null, date(2026, 3, 10), date(2026, 3, 20)).isEmpty());
        assertTrue(resolve(date(2026, 3, 1), null, date(2026, 3, 20)).isEmpty());
    }

    private static final RowMeta MATERIAL = meta("material:Long", "unit:Long", "billqty:BigDecimal",
            "coefficient:BigDecimal", "aftermateriel:Long", "afterunit:Long");

    @Test
    void materialTransformConvertsByTheCoefficientAndWidensTheLayout() {
        MaterialTransformMapFunction function = new MaterialTransformMapFunction(MATERIAL);
        RowMeta result = function.getResultRowMeta();
        // The result has 10 fields, including qty, beforematerial, beforeunit and materialchange,
        // which the input layout lacks.
        assertEquals(10, result.getFieldCount());
        assertEquals(DataType.BooleanType, result.getField("materialchange").getDataType());
        assertEquals(DataType.BigDecimalType, result.getField("qty").getDataType());
        // With a coefficient, material and unit take the after values 3 and 4, and qty = billqty
        // 10 × 2.5 = 25. billqty stays 10, the old ids move to beforematerial and beforeunit, and
        // materialchange is true.
        RowX row = function.map(row(MATERIAL, "material", 1L, "unit", 2L, "billqty", bd("10"),
                "coefficient", bd("2.5"), "aftermateriel", 3L, "afterunit", 4L));
        assertEquals(3L, get(result, row, "material"));
        assertEquals(4L, get(result, row, "unit"));
        assertDecimal("25", get(result, row, "qty"));
        assertDecimal("10", get(result, row, "billqty"));
        assertEquals(1L, get(result, row, "beforematerial"));
        assertEquals(2L, get(result, row, "beforeunit"));
        assertEquals(true, get(result, row, "materialchange"));
    }

    @Test
    void materialTransformWithoutACoefficientKeepsMaterialAndUnit() {
        MaterialTransformMapFunction function = new MaterialTransformMapFunction(MATERIAL);
        RowMeta result = function.getResultRowMeta();
        // Without a coefficient the after values are ignored, qty equals billqty, and
        // materialchange is false.
        RowX row = function.map(row(MATERIAL, "material", 1L, "unit", 2L, "billqty", bd("10"), "aftermateriel", 3L, "afterunit", 4L));
        assertEquals(1L, get(result, row, "material"));
        assertEquals(2L, get(result, row, "unit"));
        assertDecimal("10", get(result, row, "qty"));
        assertEquals(false, get(result, row, "materialchange"));
    }
}
