/*
 * Expects GLManualTplGroupUpgradeServiceImpl to give groups in t_fr_manual_tplgroup whose number
 * is null or empty a generated number. Each such group also gets a long number of its ancestors'
 * numbers joined by dots. When every group has a number, it expects no change and a log saying
 * there is no data to update.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class GLManualTplGroupUpgradeServiceImplTest {
    /**
     * Rows in id order as number|longnumber, so indexes 0, 1 and 2 are groups 1, 2 and 3.
     */
    private static final String GROUPS = "select fnumber, flongnumber from t_fr_manual_tplgroup order by fid";

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    @Test
    void groupsWithoutNumberGetNewNumbersAndLongNumbersFromTheirAncestors() throws Exception {
        TestDb.sql("insert into t_fr_manual_tplgroup (fid, fnumber, fname, flongnumber, fparentid) values "
                + "(1, 'a', 'A', 'a', null), (2, null, 'B', null, 1), (3, '', 'C', null, 2)");

        assertTrue(new GLManualTplGroupUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        List<String> groups = TestDb.rows(GROUPS);
        assertEquals("a|a", groups.get(0));
        String b = groups.get(1).split("\\|")[0];
        String c = groups.get(2).split("\\|")[0];
        // A generated number is the his-msdjlb- prefix plus eight upper-case letters or digits,
        // and the two must differ.
        assertTrue(b.matches("his-msdjlb-[A-Z0-9]{8}"), b);
        assertTrue(c.matches("his-msdjlb-[A-Z0-9]{8}"), c);
        assertNotEquals(b, c);
        assertEquals(b + "|a." + b, groups.get(1));
        // Group 3's long number a.b.c uses the number its parent group 2 received in the same run,
        // not the parent's old null.
        assertEquals(c + "|a." + b + "." + c, groups.get(2));
    }

    @Test
    void nothingChangesWhenEveryGroupHasANumber() throws Exception {
        TestDb.sql("insert into t_fr_manual_tplgroup (fid, fnumber, fname, flongnumber, fparentid) values "
                + "(1, 'a', 'A', 'a', null), (2, 'b', 'B', 'x', 1)");

        UpgradeResult result = new GLManualTplGroupUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        assertEquals("模式单据类别编码没有数据需要更新。", result.getLog());
        // Group 2 keeps long number 'x' although it is not a.b, since only a missing number
        // triggers a rebuild.
        assertEquals(Arrays.asList("a|a", "b|x"), TestDb.rows(GROUPS));
    }
}
