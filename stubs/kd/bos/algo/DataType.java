/*
 * Stand-in for the platform's kd.bos.algo.DataType: the column types that a RowMeta names.
 */
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, BigDecimalType, StringType, DateType, BooleanType
}
