package kd.bos.service.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's upgrade framework, and the start: creates the tables from
 * fr_tables.sql and platform_tables.sql where they are missing, then creates each upgrade service
 * named on the command line and calls it. Exits with 1 when a service failed.
 */
public final class UpgradeRunner {
    private static final String[] DDL_FILES = {"/fr_tables.sql", "/platform_tables.sql"};

    private UpgradeRunner() {
    }

    public static void main(String[] args) throws Exception {
        createTables();
        boolean failed = false;
        for (String className : args) {
            IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
            UpgradeResult result = service.beforeExecuteSqlWithResult(null, null, null, null);
            System.out.println(className + ": success=" + result.isSuccess() + ", log=" + result.getLog()
                    + ", errorInfo=" + result.getErrorInfo());
            failed |= !result.isSuccess();
        }
        System.exit(failed ? 1 : 0);
    }

    public static void createTables() throws IOException {
        for (String file : DDL_FILES) {
            try (InputStream in = UpgradeRunner.class.getResourceAsStream(file);
                 Scanner statements = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";")) {
                while (statements.hasNext()) {
                    String statement = statements.next().trim();
                    if (!statement.isEmpty()) {
                        DB.execute(DBRoute.of("fi"), statement);
                    }
                }
            }
        }
    }
}
