/*
 * Stand-in for the platform's kd.bos.algox.CoGroupFunction: the base of a co-group function that the
 * engine calls, with the layout of the rows it emits.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out);

    public abstract RowMeta getResultRowMeta();
}
