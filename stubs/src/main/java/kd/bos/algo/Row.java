/*
 * An unknown column throws IllegalArgumentException from RowMeta.indexOf, and non-numeric values
 * are parsed from their trimmed text.
 */
package kd.bos.algo;

import java.math.BigDecimal;

/**
 * Stand-in for the platform's row: one row's values, read by column name in any case.
 */
public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    Object get(String name) {
        return values[rowMeta.indexOf(name)];
    }

    /** SQL NULL reads as 0. */
    public Long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
