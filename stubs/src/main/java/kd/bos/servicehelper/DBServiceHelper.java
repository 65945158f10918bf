package kd.bos.servicehelper;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's DB service helper.
 */
public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
