/*
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: an entity's property values
 * by name, such as a version's default parameters.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) values.get(name);
    }
}
