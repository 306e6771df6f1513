package kd.mmc.mds.mservice.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Layouts, rows and dates for the tests, and the engine's calls: a reduce over one group and a
 * co-group of one key's left and right rows.
 */
final class Rows {
    private Rows() {
    }

    /** Fields as "name:Type", Type being a DataType without its "Type" suffix. */
    static RowMeta meta(String... fields) {
        Field[] result = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].split(":");
            result[i] = new Field(parts[0], DataType.valueOf(parts[1] + "Type"));
        }
        return new RowMeta(result);
    }

    /** A row of the layout, with values given as name, value pairs; the rest stay null. */
    static RowX row(RowMeta meta, Object... namesAndValues) {
        RowX row = new RowX(meta.getFieldCount());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set(meta.getFieldIndex((String) namesAndValues[i]), namesAndValues[i + 1]);
        }
        return row;
    }

    static Object get(RowMeta meta, RowX row, String name) {
        return row.get(meta.getFieldIndex(name));
    }

    static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    /** Asserts a decimal by value, whatever its scale. */
    static void assertDecimal(String expected, Object actual) {
        assertEquals(0, bd(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    /** A date in the default time zone; month is 1 to 12. */
    static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    static Date date(int year, int month, int day) {
        return date(year, month, day, 0, 0);
    }

    static List<RowX> reduce(GroupReduceFunction function, RowX... group) {
        List<RowX> out = new ArrayList<>();
        function.reduce(Arrays.asList(group), out::add);
        return out;
    }

    static List<RowX> coGroup(CoGroupFunction function, List<RowX> left, RowX... right) {
        List<RowX> out = new ArrayList<>();
        function.coGroup(left, Arrays.asList(right), out::add);
        return out;
    }
}
