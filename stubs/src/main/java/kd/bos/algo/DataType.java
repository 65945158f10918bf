package kd.bos.algo;

/**
 * Stand-in for the platform's column data type: its name is the simple name of the column's Java
 * type, such as "Long" or "String".
 */
public class DataType {
    private final Class<?> javaType;

    public DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public String getName() {
        return javaType.getSimpleName();
    }
}
