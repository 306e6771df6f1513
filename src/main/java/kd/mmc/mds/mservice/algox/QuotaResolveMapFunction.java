/*
 * Expands each quota row into one row per calendar day, from its effective date up to its lose
 * date, with the lose date capped at the outlook date. Each copy keeps every input column and only
 * replaces the effective date, so the output schema is the input schema.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;

/*
 * 按日拆分配额有效期
 */
public class QuotaResolveMapFunction extends FlatMapFunction {
    private static final long serialVersionUID = 6363660404457029817L;
    private RowMeta rowMeta;
    private int effectdateFieldIndex;
    private int losedateFieldIndex;
    /**
     * Planning horizon; when it is null, every row is dropped.
     */
    Date outlookDate;
    
    public QuotaResolveMapFunction(RowMeta rowMeta, String effectdateField, String losedateField,Date outlookDate) {
        this.rowMeta = rowMeta;
        this.effectdateFieldIndex = rowMeta.getFieldIndex(effectdateField);
        this.losedateFieldIndex = rowMeta.getFieldIndex(losedateField);
        this.outlookDate = outlookDate;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
            return this.rowMeta;
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        Date effectdate = row.getDate(effectdateFieldIndex);
        Date losedate = row.getDate(losedateFieldIndex);
        // A row that is missing either date is dropped and produces no output.
        if (effectdate == null || losedate == null || outlookDate== null ) {
            return;
        }
        
        Calendar effectCalendar =Calendar.getInstance();
        effectCalendar.setTime(effectdate);
        Calendar loseCalendar =Calendar.getInstance();
        loseCalendar.setTime(losedate);
        Calendar outlookCalendar =Calendar.getInstance();
        outlookCalendar.setTime(this.outlookDate);
        
        // comp is also true on the same day, and in that case setting the outlook date changes
        // only the time of day.
        if (comp(loseCalendar, outlookCalendar)) {
            // 超期取展望时间，即多一天展望数据。
            loseCalendar.setTime(this.outlookDate);
        }
        
        // Example: effective date the 1st, lose date the 3rd and outlook the 10th give rows dated
        // the 1st, 2nd and 3rd; with a lose date of the 20th there are ten rows. An effective date
        // after the lose date gives no rows.
        while (comp(loseCalendar, effectCalendar)) {
            RowX newRow = new RowX(rowMeta.getFieldCount());
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                newRow.set(i, row.get(i));
            }
            // Each emitted date keeps the time of day of the original effective date.
            newRow.set(effectdateFieldIndex, effectCalendar.getTime());
            collector.collect(newRow);

            effectCalendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * True when cCal falls on or after nCal's calendar day, comparing year, then month, then day
     * of month, so the time of day is ignored.
     */
    public boolean comp(Calendar cCal, Calendar nCal) {
        if (cCal.get(Calendar.YEAR) > nCal.get(Calendar.YEAR)) {
            return true;
        } else if (cCal.get(Calendar.YEAR) < nCal.get(Calendar.YEAR)) {
            return false;
        }

        if (cCal.get(Calendar.MONTH) > nCal.get(Calendar.MONTH)) {
            return true;
        } else if (cCal.get(Calendar.MONTH) < nCal.get(Calendar.MONTH)) {
            return false;
        }

        /**
         * 比较日
         */
        return cCal.get(Calendar.DAY_OF_MONTH) >= nCal.get(Calendar.DAY_OF_MONTH);

    }

}
