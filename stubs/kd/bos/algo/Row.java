/*
 * Stand-in for the platform's kd.bos.algo.Row: a row as the older kd.bos.algo functions read it.
 */
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(int index);

    Date getDate(int index);
}
