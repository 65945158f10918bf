/*
 * Gives each test its own H2 in-memory database plus plain SQL helpers. fresh() points the db.url
 * property at a new database and has UpgradeRunner create the tables. sql() then seeds or alters
 * it, and rows() reads results as strings. Both helpers take connections from DB.connect(), and
 * tests call fresh() before them.
 */
package kd.fi.fr.upgradeservice;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeRunner;

/** A new in-memory H2 database for each test, with the runner's tables, and plain SQL on it. */
final class TestDb {
    /**
     * Counts calls to fresh(), so database names run fr1, fr2 and so on.
     */
    private static int count;

    private TestDb() {
    }

    static void fresh() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // which the helpers need since each opens and closes its own.
        System.setProperty("db.url", "jdbc:h2:mem:fr" + (++count) + ";DB_CLOSE_DELAY=-1");
        UpgradeRunner.createTables();
    }

    static void sql(String... statements) throws SQLException {
        try (Connection connection = DB.connect();
             Statement statement = connection.createStatement()) {
            // Statements run in order, and the first one that throws stops the rest.
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** Each row as its values joined by "|", amounts without trailing zeros. */
    static List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DB.connect();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                StringJoiner row = new StringJoiner("|");
                for (int i = 1; i <= columns; i++) {
                    Object value = resultSet.getObject(i);
                    // Amounts such as 80.00 become 80 and 1E+2 becomes 100. Other values go
                    // through getString, and a SQL NULL appears as the text null, since
                    // StringJoiner adds null that way.
                    row.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                            : resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
