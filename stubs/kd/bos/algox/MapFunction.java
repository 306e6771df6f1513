/*
 * Stand-in for the platform's kd.bos.algox.MapFunction: the base of a map function that the
 * engine calls, with the layout of the rows it emits.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
