package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's entity query: turns the entity's fields ("field" on the header,
 * "entry.field" on an entry) into SQL through the mapping in fr_entity.properties. Entry tables
 * are joined to the header table by fid. The filters carry no condition here (see QFilter), and
 * the services pass no order.
 */
public final class QueryServiceHelper {
    private static final Properties MAPPING = new Properties();

    static {
        try (InputStream in = QueryServiceHelper.class.getResourceAsStream("/fr_entity.properties")) {
            MAPPING.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        StringBuilder select = new StringBuilder();
        StringBuilder from = new StringBuilder(mapped(entityName + ".table")).append(" h");
        Set<String> entries = new HashSet<>();
        for (String field : selectFields.split(",")) {
            field = field.trim();
            int dot = field.indexOf('.');
            String alias = dot < 0 ? "h" : field.substring(0, dot);
            if (dot >= 0 && entries.add(alias)) {
                from.append(" left join ").append(mapped(entityName + "." + alias + ".table")).append(' ').append(alias)
                        .append(" on ").append(alias).append(".fid = h.fid");
            }
            select.append(select.length() == 0 ? "" : ", ").append(alias).append('.')
                    .append(mapped(entityName + "." + field)).append(" as \"").append(field).append('"');
        }
        String sql = "select " + select + " from " + from + " fetch first ? rows only";
        return DB.queryDataSet(algoKey, DBRoute.of(mapped(entityName + ".dbroute")), sql, top);
    }

    private static String mapped(String key) {
        String value = MAPPING.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("no mapping for " + key);
        }
        return value;
    }
}
