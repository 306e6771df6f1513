/*
 * Rewrites one quantity column as quantity times quota, rounded to a per-row precision with a
 * rounding mode chosen by a per-row code. An empty quota organisation is filled with the default
 * organisation given at construction. All other columns are copied and the schema is unchanged.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
* @description 映射：量*配额，按精度舍入；配额组织为空时取默认组织
 *
 */
public class QuotaMapFunction extends MapFunction {
    private static final long serialVersionUID = 3691049377965116848L;

    private final RowMeta rowMeta;

    private final int qtyFieldIndex;
    private final int quotaFieldIndex;
    private final int quotaOrgFieldIndex;
    private final int precisionFieldIndex;
    private final int precisionaccountFieldIndex;

    private final Long defaultOrg;

    /**
     * @param rowMeta 原rowMeta
     */
    public QuotaMapFunction(RowMeta rowMeta, String qtyField, String quotaField, String quotaOrgField, String precisionField, String precisionaccountField, Long defaultOrg) {
        this.rowMeta = rowMeta;
        this.qtyFieldIndex = rowMeta.getFieldIndex(qtyField);
        this.quotaFieldIndex = rowMeta.getFieldIndex(quotaField);
        this.quotaOrgFieldIndex = rowMeta.getFieldIndex(quotaOrgField);
        this.precisionFieldIndex = rowMeta.getFieldIndex(precisionField);
        this.precisionaccountFieldIndex = rowMeta.getFieldIndex(precisionaccountField);
        this.defaultOrg = defaultOrg;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = new RowX(rowMeta.getFieldCount());
        BigDecimal qty = row.getBigDecimal(qtyFieldIndex);
        BigDecimal quotamod = row.getBigDecimal(quotaFieldIndex);
        Long org = row.getLong(quotaOrgFieldIndex);
        Integer precision = row.getInteger(precisionFieldIndex);
        String precisionaccount = row.getString(precisionaccountFieldIndex);
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        // Code "2" truncates toward zero, "3" rounds away from zero, and any other value,
        // including null, rounds half up.
        if ("2".equals(precisionaccount)) {
            roundingMode = RoundingMode.DOWN;
        } else if ("3".equals(precisionaccount)) {
            roundingMode = RoundingMode.UP;
        }

        // Missing inputs default to a quantity of 0, a quota of 1 and a precision of 0 decimal
        // places.
        if (qty == null) {
            qty = BigDecimal.ZERO;
        }
        if (quotamod == null) {
            quotamod = BigDecimal.ONE;
        }
        if (precision == null) {
            precision = 0;
        }
        // Example: qty 7 and quota 0.5 give 3.5; at precision 0 this becomes 4 for half up, 3 for
        // "2" and 4 for "3".
        BigDecimal newQty = qty.multiply(quotamod).setScale(precision, roundingMode);

        for(int i = 0; i < rowMeta.getFieldCount(); i++) {
            if(qtyFieldIndex == i) {
                newRow.set(i, newQty);
            }
            else if(quotaOrgFieldIndex == i && org == null) {
                newRow.set(i, defaultOrg);
            }
            else {
                newRow.set(i, row.get(i));
            }
        }
        return newRow;
    }
}
