/*
 * Stand-in for the platform's kd.bos.algox.RowX: a mutable row of values by position. It is also a
 * kd.bos.algo.Row, so the same rows can be handed to the older MapFunction.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

public class RowX implements Row, Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(int index) {
        Object value = values[index];
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Long getLong(int index) {
        Object value = values[index];
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInteger(int index) {
        Object value = values[index];
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Boolean getBoolean(int index) {
        Object value = values[index];
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf(value.toString());
    }

    @Override
    public Date getDate(int index) {
        return (Date) values[index];
    }
}
