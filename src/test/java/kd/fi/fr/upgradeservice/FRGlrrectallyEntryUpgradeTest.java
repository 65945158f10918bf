/*
 * Expects FRGlrrectallyEntryUpgrade to rewrite an empty ftbiztypedetail on t_fr_glrrectallyentry
 * to 0 and keep other values. When the column has become a BIGINT, it expects success with the row
 * untouched.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class FRGlrrectallyEntryUpgradeTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    @Test
    void emptyBizDetailTypeBecomesZero() throws Exception {
        TestDb.sql("insert into t_fr_glrrectallyentry (fentryid, fid, ftbiztypedetail) values (1, 1, ''), (2, 1, 'A')");

        assertTrue(new FRGlrrectallyEntryUpgrade().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        // Only the empty string changes: entry 1 goes from '' to 0, while entry 2 keeps 'A'.
        assertEquals(Arrays.asList("1|0", "2|A"),
                TestDb.rows("select fentryid, ftbiztypedetail from t_fr_glrrectallyentry order by fentryid"));
    }

    @Test
    void aLongColumnIsLeftAlone() throws Exception {
        // The insert runs before the alter, so '7' is already the number 7 when the upgrade meets
        // the numeric column.
        TestDb.sql("insert into t_fr_glrrectallyentry (fentryid, fid, ftbiztypedetail) values (1, 1, '7')",
                "alter table t_fr_glrrectallyentry alter column ftbiztypedetail bigint");

        UpgradeResult result = new FRGlrrectallyEntryUpgrade().beforeExecuteSqlWithResult(null, null, null, null);

        // Running the update on a BIGINT column would fail and report false.
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("1|7"), TestDb.rows("select fentryid, ftbiztypedetail from t_fr_glrrectallyentry"));
    }
}
