/*
 * Stand-in for the platform's kd.bos.algo.RowMeta: the ordered, named and typed layout of a row.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a copy of the fields and a map from each name to its position, where a repeated name keeps
 * its last position; lookups by an unknown name throw IllegalArgumentException unless
 * failOnMissing is false.
 */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexByName = new HashMap<>();

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this(toFields(fieldNames, dataTypes));
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            indexByName.put(fields[i].getName(), i);
        }
    }

    private static Field[] toFields(String[] fieldNames, DataType[] dataTypes) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    /** Returns null for an unknown field when failOnMissing is false. */
    public Field getField(String name, boolean failOnMissing) {
        Integer index = indexByName.get(name);
        if (index == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("Unknown field: " + name);
            }
            return null;
        }
        return fields[index];
    }

    public int getFieldIndex(String name) {
        Integer index = indexByName.get(name);
        if (index == null) {
            throw new IllegalArgumentException("Unknown field: " + name);
        }
        return index;
    }
}
