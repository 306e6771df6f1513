/*
 * Stand-in for the platform's kd.bos.algo.MapFunction: the older map interface, which turns each
 * row into a plain value array laid out by getResultRowMeta.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
