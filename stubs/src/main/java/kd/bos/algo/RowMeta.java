package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's row metadata: the columns of a DataSet, found by name in any case.
 */
public class RowMeta {
    private final DataType[] types;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(String[] names, DataType[] types) {
        this.types = types;
        for (int i = 0; i < names.length; i++) {
            indexes.put(names[i].toUpperCase(Locale.ROOT), i);
        }
    }

    public DataType getDataType(int index) {
        return types[index];
    }

    int indexOf(String name) {
        Integer index = indexes.get(name.toUpperCase(Locale.ROOT));
        if (index == null) {
            throw new IllegalArgumentException("no column " + name);
        }
        return index;
    }
}
