/*
 * Marks each left row as a general material when its customer and actype match a combination
 * listed on the group's right-hand rows. Right rows are reduced to a set of customer_actype keys,
 * with null read as 0, and 0 in either part acts as a wildcard for that part. A right row with
 * both parts 0 makes every left row general. Left rows are copied with only isgeneral possibly
 * changed, and the output keeps the left layout.
 */
package kd.mmc.mds.mservice.algox;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * @Description: 是否通用物料
 */
public class HisUseResultMaterialGeneralCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 640177612772637306L;

    private RowMeta leftRowMeta;
    private RowMeta rightRowMeta;
    private int isgeneralIndex;
    private int leftCustomerIndex;
    private int leftActypeIndex;
    private int rightCustomerIndex;
    private int rightActypeIndex;


    public HisUseResultMaterialGeneralCoGroupFunction(RowMeta leftRowMeta, RowMeta rightRowMeta) {
        this.leftRowMeta = leftRowMeta;
        this.rightRowMeta = rightRowMeta;
        this.isgeneralIndex = this.leftRowMeta.getFieldIndex("isgeneral");
        this.leftCustomerIndex =  this.leftRowMeta.getFieldIndex("customer");
        this.leftActypeIndex =  this.leftRowMeta.getFieldIndex("actype");

        this.rightCustomerIndex =  this.rightRowMeta.getFieldIndex("customer");
        this.rightActypeIndex =  this.rightRowMeta.getFieldIndex("actype");

    }

    @Override
    public void coGroup(Iterable<RowX> leftRows, Iterable<RowX> rightRows, Collector out) {
        boolean allMatch = false;
        // 收集通用物料的客户_机型组合，客户与机型均为0时全部通用
        Set<String> rightSet = new HashSet<>(16);
        for (RowX row : rightRows) {
            Long rightCustomer = row.getLong(this.rightCustomerIndex);
            Long rightActype = row.getLong(this.rightActypeIndex);

            rightCustomer = rightCustomer == null? 0L : rightCustomer;
            rightActype = rightActype == null? 0L : rightActype;

            // A 0_0 entry matches everything, so the scan stops early and the set is no longer
            // consulted.
            if(rightCustomer  == 0L && rightActype  == 0L){
                allMatch = true;
                break;
            }

            rightSet.add(rightCustomer + "_" + rightActype);
        }


        for (RowX row : leftRows) {
            RowX newRow = copyRow(row);
            if(allMatch){
                newRow.set(isgeneralIndex, true);
            }else{
                // An empty set here means the group had no right rows, so isgeneral keeps its
                // copied value.
                if(rightSet.size() > 0){
                    Long leftCustomer = row.getLong(this.leftCustomerIndex);
                    Long leftActype = row.getLong(this.leftActypeIndex);
                    leftCustomer = leftCustomer == null? 0L : leftCustomer;
                    leftActype = leftActype == null? 0L : leftActype;

                    // A left row matches on its exact pair, on any customer with its actype, or on
                    // its customer with any actype; left 5/7 matches a right row with customer 0
                    // and actype 7 through 0_7. Rows that match nothing keep their copied
                    // isgeneral value rather than being set to false.
                    String match1 = leftCustomer + "_" + leftActype;
                    String match2 = "0_" + leftActype;
                    String match3 = leftCustomer + "_" + 0;
                    if(rightSet.contains(match1) || rightSet.contains(match2) || rightSet.contains(match3)){
                        newRow.set(isgeneralIndex, true);
                    }
                }

            }
            // 将结果行发送到下游节点
            out.collect(newRow);

        }
    }

    /**
     * Copies every left column into a new row so isgeneral is set there rather than on the input
     * row.
     */
    private RowX copyRow(RowX row){
        RowX newRow = new RowX(this.leftRowMeta.getFieldCount());
        for (int i = 0; i < this.leftRowMeta.getFieldCount(); i++){
            newRow.set(i, row.get(i));
        }
        return newRow;
    }

    // 定义结果行的样式
    public RowMeta getResultRowMeta() { return this.leftRowMeta; }
}
