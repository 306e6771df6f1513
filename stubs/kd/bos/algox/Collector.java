/*
 * Stand-in for the platform's kd.bos.algox.Collector: where the engine takes the rows that a
 * flatMap, reduce or coGroup emits.
 */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
