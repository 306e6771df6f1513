/*
 * Truncates one date field of each row to 00:00:00.000 of the same day and copies every other
 * field unchanged under the same row meta.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 <p>按天转换 --- 保持日期为当天0点即可 </p>
 */
public class DayTransformMapFunction extends MapFunction
{
    private RowMeta rowMeta;
    private int transformFieldIndex;

    public DayTransformMapFunction(RowMeta rowMeta, String transformField) {
        this.rowMeta = rowMeta;
        this.transformFieldIndex = rowMeta.getFieldIndex(transformField);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = new RowX(this.rowMeta.getFieldCount());
        for (int i = 0; i < this.rowMeta.getFieldCount(); i++) {
            if (this.transformFieldIndex == i) {
                Date transformDate = row.getDate(i);
                // An empty date stays empty.
                if (transformDate == null) {
                    continue;
                }
                // Calendar.getInstance uses the JVM default time zone and locale, so the result is
                // midnight in that zone, not necessarily in the zone the date was recorded in.
                Calendar cal = Calendar.getInstance();
                cal.setTime(transformDate);

                // HOUR_OF_DAY is the 24-hour field, so afternoon times drop to 00:00 as well; for
                // example, 14:35:20.500 becomes 00:00:00.000 of the same day.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                newRow.set(i, cal.getTime());
            } else {
                newRow.set(i, row.get(i));
            }
        }
        return newRow;
    }
}
