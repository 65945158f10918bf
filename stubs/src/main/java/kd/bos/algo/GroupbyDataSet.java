/*
 * Groups are keyed by the list of group-field values in first-seen order, and each sum starts at
 * BigDecimal.ZERO and skips null values; finish() reads the source from its shared position, so
 * rows read before the call are left out.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's grouping: finish() reads the source and gives one row per group,
 * with the group fields and each sum under its alias.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();
    private final List<String> sumAliases = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field, String alias) {
        sumFields.add(field);
        sumAliases.add(alias);
        return this;
    }

    public DataSet finish() {
        int width = groupFields.length + sumFields.size();
        String[] names = new String[width];
        DataType[] types = new DataType[width];
        for (int i = 0; i < groupFields.length; i++) {
            names[i] = groupFields[i];
            types[i] = source.getRowMeta().getDataType(source.getRowMeta().indexOf(groupFields[i]));
        }
        for (int i = 0; i < sumFields.size(); i++) {
            names[groupFields.length + i] = sumAliases.get(i);
            types[groupFields.length + i] = new DataType(BigDecimal.class);
        }

        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            Object[] key = new Object[groupFields.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = row.get(groupFields[i]);
            }
            Object[] values = groups.computeIfAbsent(Arrays.asList(key), k -> {
                Object[] v = Arrays.copyOf(key, width);
                Arrays.fill(v, key.length, width, BigDecimal.ZERO);
                return v;
            });
            for (int i = 0; i < sumFields.size(); i++) {
                BigDecimal amount = row.getBigDecimal(sumFields.get(i));
                if (amount != null) {
                    values[key.length + i] = ((BigDecimal) values[key.length + i]).add(amount);
                }
            }
        }

        RowMeta rowMeta = new RowMeta(names, types);
        List<Row> rows = new ArrayList<>(groups.size());
        for (Object[] values : groups.values()) {
            rows.add(new Row(rowMeta, values));
        }
        return new DataSet(rowMeta, rows);
    }
}
