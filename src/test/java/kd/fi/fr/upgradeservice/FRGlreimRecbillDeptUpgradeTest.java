/*
 * Expects FRGlreimRecbillDeptUpgrade to copy fdept into fuserdept on t_fr_glrrecbill, turning a
 * blank or null department into 0, and to report success.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FRGlreimRecbillDeptUpgradeTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    @Test
    void copiesDeptIntoUserDeptAndBlankOrNullBecomesZero() throws Exception {
        TestDb.sql("insert into t_fr_glrrecbill (fid, fdept, fuserdept) values (1, '12', 5), (2, ' ', 5), (3, null, 5)");

        assertTrue(new FRGlreimRecbillDeptUpgrade().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        // Row 1 holds '12' and ends with 12; rows 2 and 3 hold ' ' and null and end with 0, so the
        // old 5 is replaced on every row.
        assertEquals(Arrays.asList("1|12", "2|0", "3|0"), TestDb.rows("select fid, fuserdept from t_fr_glrrecbill order by fid"));
    }
}
