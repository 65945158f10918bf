/*
 * Each public call hands its JDBC work to run, which uses the thread's open TX connection without
 * closing it, or else opens, uses and closes a fresh connection. Any SQLException comes out as
 * IllegalStateException. Query results are read fully into memory: column types come from the
 * driver's class names, falling back to Object when a class can't be loaded, and CLOB values
 * become strings.
 */
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

/**
 * Stand-in for the platform's DB: runs the SQL over JDBC on the database named by the system
 * property db.url (with db.user and db.password when set), whatever the route. Inside a TX the
 * calls go through that transaction's connection; outside one each call commits by itself.
 */
public final class DB {

    private interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    private DB() {
    }

    /** Opens a new connection to the one database; TX uses it too. */
    public static Connection connect() throws SQLException {
        String url = System.getProperty("db.url");
        if (url == null) {
            throw new IllegalStateException("the system property db.url is not set");
        }
        return DriverManager.getConnection(url, System.getProperty("db.user", ""), System.getProperty("db.password", ""));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                return read(resultSet);
            }
        });
    }

    /** Runs one statement; true once it has run. */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                statement.execute();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    /** Ids from one sequence, so no two calls, in this run or an earlier one, give the same id. */
    public static long[] genLongIds(String tableName, int count) {
        return run(connection -> {
            long[] ids = new long[count];
            try (PreparedStatement statement = connection.prepareStatement("select next value for t_stub_longid")) {
                for (int i = 0; i < count; i++) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        resultSet.next();
                        ids[i] = resultSet.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(connection -> {
            try (ResultSet tables = connection.getMetaData().getTables(null, null, null, null)) {
                while (tables.next()) {
                    if (tableName.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection transaction = TX.current();
            if (transaction != null) {
                return work.apply(transaction);
            }
            try (Connection connection = connect()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private static DataSet read(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        String[] names = new String[meta.getColumnCount()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = meta.getColumnLabel(i + 1);
            try {
                types[i] = new DataType(Class.forName(meta.getColumnClassName(i + 1)));
            } catch (ClassNotFoundException e) {
                types[i] = new DataType(Object.class);
            }
        }
        RowMeta rowMeta = new RowMeta(names, types);
        List<Row> rows = new ArrayList<>();
        while (resultSet.next()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                Object value = resultSet.getObject(i + 1);
                values[i] = value instanceof Clob ? resultSet.getString(i + 1) : value;
            }
            rows.add(new Row(rowMeta, values));
        }
        return new DataSet(rowMeta, rows);
    }
}
