/*
 * Stand-in for the platform's kd.bos.algox.FlatMapFunction: the base of a flat-map function that the
 * engine calls, with the layout of the rows it emits.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
