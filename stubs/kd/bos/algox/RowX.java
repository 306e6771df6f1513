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
        return (String) values[index];
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) values[index];
    }

    public Long getLong(int index) {
        return (Long) values[index];
    }

    public Integer getInteger(int index) {
        return (Integer) values[index];
    }

    public Boolean getBoolean(int index) {
        return (Boolean) values[index];
    }

    @Override
    public Date getDate(int index) {
        return (Date) values[index];
    }
}
