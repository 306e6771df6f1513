/*
 * Drives the co-group functions of this package with hand-built rows and checks their outputs
 * field by field. Each helper builds one function with fixed default parameters from a
 * DynamicObject, pairs a fixed set of left rows with whatever right rows a test passes, and
 * returns the first output row or the fields under check. When a right row is present it takes the
 * place of the defaults, as the override tests show. Layouts are written as name:Type strings, and
 * the worked numbers below show where each expected figure comes from.
 */
package kd.mmc.mds.mservice.algox;

import static kd.mmc.mds.mservice.algox.Rows.assertDecimal;
import static kd.mmc.mds.mservice.algox.Rows.bd;
import static kd.mmc.mds.mservice.algox.Rows.coGroup;
import static kd.mmc.mds.mservice.algox.Rows.get;
import static kd.mmc.mds.mservice.algox.Rows.meta;
import static kd.mmc.mds.mservice.algox.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import org.junit.jupiter.api.Test;

class CoGroupFunctionsTest {

    /**
     * Turns alternating name, value arguments into a parameter object. An odd count throws
     * ArrayIndexOutOfBoundsException at the missing value, and a non-String name throws
     * ClassCastException. TIME_PARAMS is passed in as the whole varargs array.
     */
    private static DynamicObject params(Object... namesAndValues) {
        DynamicObject params = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Arrays.asList gives a fixed-size list over the arguments, so calling it with no arguments
     * yields an empty right side for coGroup.
     */
    private static List<RowX> rows(RowX... rows) {
        return Arrays.asList(rows);
    }

    /**
     * The left layout for the long-cycle check; the right layout supplies a per-material longcycle
     * that replaces the default of 30.
     */
    private static final RowMeta CYCLE = meta("material:Long", "avgdelivery:BigDecimal", "longcycle:BigDecimal", "islongcyclemater:Boolean");
    private static final RowMeta CYCLE_PARAMS = meta("material:Long", "longcycle:BigDecimal");

    /**
     * Co-groups one left row for material 1 and the given average delivery with the given right
     * rows, and returns only the first output row, so a function that emitted nothing would throw
     * IndexOutOfBoundsException here.
     */
    private static RowX longCycle(String avgdelivery, RowX... right) {
        HisUseResultLongCycleCoGroupFunction function = new HisUseResultLongCycleCoGroupFunction(CYCLE, CYCLE_PARAMS, params("longcycle", bd("30")));
        return coGroup(function, rows(row(CYCLE, "material", 1L, "avgdelivery", bd(avgdelivery))), right).get(0);
    }

    @Test
    void longCycleFlagsDeliveryAboveTheDefaultThreshold() {
        // There is no right row, so longcycle is filled from the default 30, and 45 > 30 sets the
        // flag.
        RowX row = longCycle("45");
        assertDecimal("30", get(CYCLE, row, "longcycle"));
        assertEquals(true, get(CYCLE, row, "islongcyclemater"));
    }

    @Test
    void longCycleRightRowOverridesAndEqualIsNotLongCycle() {
        // With a right row of 60, 45 < 60 leaves the flag false. The last assert shows that a
        // delivery equal to the threshold, 30 against 30, is not flagged either, so the comparison
        // is strictly greater.
        RowX overridden = longCycle("45", row(CYCLE_PARAMS, "longcycle", bd("60")));
        assertDecimal("60", get(CYCLE, overridden, "longcycle"));
        assertEquals(false, get(CYCLE, overridden, "islongcyclemater"));
        assertEquals(false, get(CYCLE, longCycle("30"), "islongcyclemater"));
    }

    /**
     * The first left row has isgeneral unset and the second holds false, so each case shows
     * whether the function wrote a value at all.
     */
    private static final RowMeta GENERAL = meta("customer:Long", "actype:Long", "isgeneral:Boolean");
    private static final RowMeta GENERAL_RIGHT = meta("customer:Long", "actype:Long");

    /**
     * Returns isgeneral (field 2) of both output rows in input order: customer 5 / actype 7 first,
     * then customer 6 / actype 8.
     */
    private static List<Object> general(RowX... right) {
        List<RowX> out = coGroup(new HisUseResultMaterialGeneralCoGroupFunction(GENERAL, GENERAL_RIGHT),
                rows(row(GENERAL, "customer", 5L, "actype", 7L), row(GENERAL, "customer", 6L, "actype", 8L, "isgeneral", false)), right);
        return Arrays.asList(out.get(0).get(2), out.get(1).get(2));
    }

    @Test
    void materialGeneralMatchesCustomerAndActype() {
        // A right row with the same customer and actype marks only the first left row.
        assertEquals(Arrays.asList(true, false), general(row(GENERAL_RIGHT, "customer", 5L, "actype", 7L)));
    }

    @Test
    void materialGeneralWildcardsAndNoRightRows() {
        // Customer 0 in the right row still matches customer 5 on actype 7, and a right row with
        // no actype matches on customer alone.
        assertEquals(Arrays.asList(true, false), general(row(GENERAL_RIGHT, "customer", 0L, "actype", 7L)));
        assertEquals(Arrays.asList(true, false), general(row(GENERAL_RIGHT, "customer", 5L)));
        // Neither 9/9 matches anything, but the all-empty right row matches both left rows, so one
        // matching right row is enough to set the flag.
        assertEquals(Arrays.asList(true, true), general(row(GENERAL_RIGHT, "customer", 9L, "actype", 9L), row(GENERAL_RIGHT)));
        // With no right rows the unset flag stays null and the false one stays false, so nothing
        // is written when there is nothing to match.
        assertEquals(Arrays.asList(null, false), general());
    }

    /**
     * The right side carries only avgqtytype, which selects how averageqty is computed; the
     * parameter default avgqty is 1.
     */
    private static final RowMeta EQ = meta("qty:BigDecimal", "useprobability:BigDecimal", "useaccount:BigDecimal",
            "account:BigDecimal", "averageqty:BigDecimal");
    private static final RowMeta EQ_RIGHT = meta("avgqtytype:String");

    /**
     * The left row has qty 8 and useaccount 3 over the given account.
     */
    private static RowX target4Eq(String account, RowX... right) {
        Target4EqHandlerCoGroupFunction function = new Target4EqHandlerCoGroupFunction(EQ, EQ_RIGHT, params("avgqty", "1"));
        return coGroup(function, rows(row(EQ, "qty", bd("8"), "useaccount", bd("3"), "account", bd(account))), right).get(0);
    }

    @Test
    void target4EqGivesUseProbabilityAndBaselineDemand() {
        // useprobability = 3 / 4 = 0.75. With the default avgqty 1, averageqty = 8 / 4 × 0.75 =
        // 1.5.
        RowX row = target4Eq("4");
        assertDecimal("0.75", get(EQ, row, "useprobability"));
        assertDecimal("1.5", get(EQ, row, "averageqty"));
    }

    @Test
    void target4EqPlainAverageByRightRowAndZeroAccount() {
        // avgqtytype 0 gives the plain average 8 / 4 = 2, while useprobability stays 0.75.
        RowX plain = target4Eq("4", row(EQ_RIGHT, "avgqtytype", "0"));
        assertDecimal("0.75", get(EQ, plain, "useprobability"));
        assertDecimal("2", get(EQ, plain, "averageqty"));
        // An account of 0 gives 0 for both values rather than a division error.
        RowX empty = target4Eq("0");
        assertDecimal("0", get(EQ, empty, "useprobability"));
        assertDecimal("0", get(EQ, empty, "averageqty"));
    }

    private static final RowMeta FORECAST = meta("shelflife:Boolean", "useprobability:BigDecimal", "averageqty:BigDecimal",
            "eqcount:BigDecimal", "forecastqty:BigDecimal", "stockfactor:BigDecimal");
    private static final RowMeta FORECAST_RIGHT = meta("acstockfactor:String");
    /**
     * Three factor entries, each holding a shelf-life and a no-shelf-life value. Which entry
     * applies depends on useprobability.
     */
    private static final String FACTORS = "[{\"shelfLifeItem\":1.5,\"noShelfLifeItem\":1.4},"
            + "{\"shelfLifeItem\":1.3,\"noShelfLifeItem\":1.2},{\"shelfLifeItem\":1.1,\"noShelfLifeItem\":1}]";

    /**
     * averageqty 2.5 and eqcount 4 are fixed, so forecastqty = 10 × the chosen stock factor.
     */
    private static RowX forecast(boolean shelflife, String useprobability, RowX... right) {
        ForecastByEqHandlerCoGroupFunction function = new ForecastByEqHandlerCoGroupFunction(FORECAST, FORECAST_RIGHT, params("acstockfactor", FACTORS));
        return coGroup(function, rows(row(FORECAST, "shelflife", shelflife, "useprobability", bd(useprobability),
                "averageqty", bd("2.5"), "eqcount", bd("4"))), right).get(0);
    }

    @Test
    void forecastByEqMultipliesByTheFactorForTheProbability() {
        // A probability of 0.95 without shelf life picks the second entry's noShelfLifeItem 1.2,
        // and 2.5 × 4 × 1.2 = 12.
        RowX row = forecast(false, "0.95");
        assertDecimal("1.2", get(FORECAST, row, "stockfactor"));
        assertDecimal("12", get(FORECAST, row, "forecastqty"));
    }

    @Test
    void forecastByEqFactorByThresholdShelfLifeAndMalformedJson() {
        // Probability 1 with shelf life picks the first entry's shelfLifeItem 1.5. At 0.7 no entry
        // applies and forecastqty is 0.
        assertDecimal("1.5", get(FORECAST, forecast(true, "1"), "stockfactor"));
        assertDecimal("0", get(FORECAST, forecast(true, "0.7"), "forecastqty"));
        // A right row's acstockfactor replaces the parameter JSON. When it cannot be parsed, the
        // factor and the quantity both come out 0 instead of throwing.
        RowX malformed = forecast(false, "1", row(FORECAST_RIGHT, "acstockfactor", "[{\"noShelfLifeItem\":"));
        assertDecimal("0", get(FORECAST, malformed, "stockfactor"));
        assertDecimal("0", get(FORECAST, malformed, "forecastqty"));
    }

    private static final RowMeta TIME = meta("delstandadev:BigDecimal", "avgdelivery:BigDecimal", "daystandadev:BigDecimal",
            "shelflife:Boolean", "usemonthcount:Integer", "averagedayqty:BigDecimal", "averageqty:BigDecimal", "qcode:String",
            "quarterfactor:BigDecimal", "stockfactor:BigDecimal", "servicefactor:BigDecimal", "deliveryfactor:BigDecimal",
            "safestock:BigDecimal", "rop:BigDecimal", "roq:BigDecimal", "targetstock:BigDecimal");
    private static final RowMeta TIME_RIGHT = meta("quarterfactor:String", "stockfactor:String", "servicefactor:String",
            "deliveryfactor:BigDecimal", "deliveryfactorno:BigDecimal", "avgdelivery:BigDecimal", "delstandadev:BigDecimal");
    /**
     * The defaults are in name, value order, so the even indexes hold names. Indexes 1, 3 and 5
     * hold the quarter, stock and service factor JSON that later tests reuse.
     */
    private static final Object[] TIME_PARAMS = {"quarterfactor", "[{\"quarterCode\":\"0110\",\"quarterFactor\":0.9},"
            + "{\"quarterCode\":\"1111\",\"quarterFactor\":1.1}]",
            "stockfactor", "[{\"shelfLifeItem\":9,\"noShelfLifeItem\":9},{\"shelfLifeItem\":3,\"noShelfLifeItem\":2}]",
            "servicefactor", "[{\"serviceFactor\":9},{\"serviceFactor\":2}]",
            "deliveryfactor", bd("5"), "deliveryfactorno", bd("1"), "avgdelivery", bd("4"), "delstandadev", bd("0.5")};

    /**
     * The left row has daystandadev 3, no shelf life, one used month, averagedayqty 16, averageqty
     * 30 and quarter code 1111.
     */
    private static RowX forecastByTime(RowX... right) {
        ForecastByTimeHandlerCoGroupFunction function = new ForecastByTimeHandlerCoGroupFunction(TIME, TIME_RIGHT, params(TIME_PARAMS));
        return coGroup(function, rows(row(TIME, "daystandadev", bd("3"), "shelflife", false, "usemonthcount", 1,
                "averagedayqty", bd("16"), "averageqty", bd("30"), "qcode", "1111")), right).get(0);
    }

    @Test
    void forecastByTimeDerivesStockLevelsFromTheDefaultParameters() {
        // safestock = 2 x sqrt(4 x 3^2 + 16^2 x 0.5^2) = 20; rop = 16 x (4 + 1) + 20; roq = 30 x 2.
        RowX row = forecastByTime();
        // With no right row the lead-time values come from the parameters, and deliveryfactor
        // takes the deliveryfactorno value 1 rather than 5.
        assertDecimal("4", get(TIME, row, "avgdelivery"));
        assertDecimal("0.5", get(TIME, row, "delstandadev"));
        assertDecimal("1", get(TIME, row, "deliveryfactor"));
        // The factor 2 in safestock is the second servicefactor entry. The 2 in roq is the second
        // stockfactor entry's noShelfLifeItem; the first entry's 9 would give 270.
        assertDecimal("20", get(TIME, row, "safestock"));
        assertDecimal("100", get(TIME, row, "rop"));
        assertDecimal("60", get(TIME, row, "roq"));
        // Code 1111 matches the second quarter entry, so targetstock = (rop 100 + roq 60) × 1.1 =
        // 176.
        assertDecimal("1.1", get(TIME, row, "quarterfactor"));
        assertDecimal("176", get(TIME, row, "targetstock"));
    }

    @Test
    void forecastByTimeRightRowOverridesAndNoQuarterMatchGivesZeroTarget() {
        // This right row replaces the parameter defaults: only quarter code 1000 is listed, the
        // second service factor is 1 and deliveryfactorno is 2.
        RowX row = forecastByTime(row(TIME_RIGHT, "quarterfactor", "[{\"quarterCode\":\"1000\",\"quarterFactor\":2}]",
                "stockfactor", TIME_PARAMS[3], "servicefactor", "[{\"serviceFactor\":0},{\"serviceFactor\":1}]",
                "deliveryfactorno", bd("2"), "avgdelivery", bd("4"), "delstandadev", bd("0.5")));
        // safestock = 1 × sqrt(4 × 9 + 256 × 0.25) = 10, and rop = 16 × (4 + 2) + 10 = 106.
        assertDecimal("10", get(TIME, row, "safestock"));
        assertDecimal("106", get(TIME, row, "rop"));
        // Code 1111 is not in the list, so the quarter factor is 0 and targetstock = (106 + 60) ×
        // 0 = 0.
        assertDecimal("0", get(TIME, row, "quarterfactor"));
        assertDecimal("0", get(TIME, row, "targetstock"));
    }

    @Test
    void forecastByTimeCountsMissingLeadTimeParametersAsZero() {
        // safestock = 2 x sqrt(4 x 3^2 + 16^2 x 0^2) = 12; rop = 16 x (4 + 0) + 12; targetstock = (76 + 60) x 1.1.
        RowX row = forecastByTime(row(TIME_RIGHT, "quarterfactor", TIME_PARAMS[1], "stockfactor", TIME_PARAMS[3],
                "servicefactor", TIME_PARAMS[5], "avgdelivery", bd("4")));
        // The right row lacks delstandadev and deliveryfactorno, and the parameter values are not
        // used in their place, so both count as 0.
        assertDecimal("0", get(TIME, row, "delstandadev"));
        assertDecimal("0", get(TIME, row, "deliveryfactor"));
        assertDecimal("12", get(TIME, row, "safestock"));
        assertDecimal("76", get(TIME, row, "rop"));
        assertDecimal("149.6", get(TIME, row, "targetstock"));
        // With an entirely empty right row avgdelivery is missing too, and rop comes out 0.
        assertDecimal("0", get(TIME, forecastByTime(row(TIME_RIGHT)), "rop"));
    }

    /**
     * calstocklevel goes in holding a method code and comes back holding the computed stock level.
     */
    private static final RowMeta SUGGEST = meta("targetstock:BigDecimal", "forecastqty:BigDecimal", "calstocklevel:String",
            "specialreq:BigDecimal", "suggestqty:BigDecimal");
    private static final RowMeta SUGGEST_RIGHT = meta("inventorylevelhigh:String", "inventorylevellow:String");

    /**
     * The special flag is a constructor argument. The left row has forecastqty 4 and specialreq 8,
     * and the parameters give inventorylevelhigh 1 and inventorylevellow 2.
     */
    private static RowX suggest(boolean special, String target, String method, RowX... right) {
        GeneralSuggestHandlerCoGroupFunction function = new GeneralSuggestHandlerCoGroupFunction(SUGGEST, SUGGEST_RIGHT,
                params("inventorylevelhigh", "1", "inventorylevellow", "2"), special);
        return coGroup(function, rows(row(SUGGEST, "targetstock", bd(target), "forecastqty", bd("4"),
                "calstocklevel", method, "specialreq", bd("8"))), right).get(0);
    }

    @Test
    void generalSuggestGivesStockLevelAndSuggestedQuantity() {
        // Method 3 with targetstock 7 gives stock level 7 and suggestqty 15, which is targetstock
        // 7 plus specialreq 8.
        RowX row = suggest(false, "7", "3");
        assertDecimal("7", get(SUGGEST, row, "calstocklevel"));
        assertDecimal("15", get(SUGGEST, row, "suggestqty"));
    }

    @Test
    void generalSuggestHighLowRulesAndSpecial() {
        // With no method code, targetstock 3 gives level 4. A right row holding only
        // inventorylevelhigh 3 replaces the parameters and turns targetstock 7 into 5.5.
        assertDecimal("4", get(SUGGEST, suggest(false, "3", null), "calstocklevel"));
        assertDecimal("5.5", get(SUGGEST, suggest(false, "7", null, row(SUGGEST_RIGHT, "inventorylevelhigh", "3")), "calstocklevel"));
        // special=true keeps targetstock 3 as the level, where the same input without it gives 4.
        assertDecimal("3", get(SUGGEST, suggest(true, "3", null), "calstocklevel"));
    }

    @Test
    void generalSuggestMethodCodes() {
        // For targetstock 7 and specialreq 8, code 1 expects 8, code 2 expects 7 and code 4
        // expects 7.5 (half of 15). The unknown code 9 expects 7, the same as code 2.
        assertDecimal("8", get(SUGGEST, suggest(false, "7", "1"), "suggestqty"));
        assertDecimal("7", get(SUGGEST, suggest(false, "7", "2"), "suggestqty"));
        assertDecimal("7.5", get(SUGGEST, suggest(false, "7", "4"), "suggestqty"));
        assertDecimal("7", get(SUGGEST, suggest(false, "7", "9"), "suggestqty"));
    }

    @Test
    void lastAdjreasonCopiesTheFirstRightRowsReason() {
        RowMeta left = meta("material:Long", "lastadjreason:String");
        RowMeta right = meta("adjreason:String");
        GeneralSuggestLastAdjreasonCoGroupFunction function = new GeneralSuggestLastAdjreasonCoGroupFunction(left, right);
        // There are two right rows. Every left row takes the first one's reason, overwriting the
        // existing "old", and material stays as it was.
        List<RowX> out = coGroup(function, rows(row(left, "material", 1L), row(left, "material", 2L, "lastadjreason", "old")),
                row(right, "adjreason", "first"), row(right, "adjreason", "second"));
        assertEquals("first", out.get(0).get(1));
        assertEquals("first", out.get(1).get(1));
        assertEquals(2L, out.get(1).get(0));
        // With no right rows, lastadjreason stays null.
        assertNull(coGroup(function, Collections.singletonList(row(left, "material", 1L))).get(0).get(1));
    }
}
