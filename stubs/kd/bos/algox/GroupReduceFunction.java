/*
 * Stand-in for the platform's kd.bos.algox.GroupReduceFunction: the base of a group reduce function that the
 * engine calls, with the layout of the rows it emits.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector out);

    public abstract RowMeta getResultRowMeta();
}
