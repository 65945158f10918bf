/*
 * Expects FRParamUpgradeServiceImpl to add usedap to the JSON in one fixed t_bas_sysparameter row.
 * The flag is true when t_fr_manutalbill is empty and false when it has a row. A stored usedap is
 * not touched, and other keys are kept.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class FRParamUpgradeServiceImplTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    /**
     * Runs the upgrade, asserts success and parses fdata of the parameter row; get(0) throws when
     * that row is missing, so each test inserts it first.
     */
    private static JSONObject runAndReadParam() throws Exception {
        assertTrue(new FRParamUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());
        return JSONObject.parseObject(TestDb.rows("select fdata from t_bas_sysparameter where fid = '1RUKCGD+P1PL'").get(0));
    }

    @Test
    void usedapIsTrueWhenThereAreNoManualBillsAndOtherKeysStay() throws Exception {
        TestDb.sql("insert into t_bas_sysparameter (fid, fdata) values ('1RUKCGD+P1PL', '{\"x\":1}')");

        JSONObject param = runAndReadParam();

        assertEquals(1, param.getIntValue("x"));
        assertEquals(Boolean.TRUE, param.getBoolean("usedap"));
    }

    @Test
    void usedapIsFalseWhenManualBillsExist() throws Exception {
        TestDb.sql("insert into t_bas_sysparameter (fid, fdata) values ('1RUKCGD+P1PL', '{\"x\":1}')",
                "insert into t_fr_manutalbill (fid) values (1)");

        assertEquals(Boolean.FALSE, runAndReadParam().getBoolean("usedap"));
    }

    @Test
    void aStoredUsedapIsLeftAsItWas() throws Exception {
        TestDb.sql("insert into t_bas_sysparameter (fid, fdata) values ('1RUKCGD+P1PL', '{\"usedap\":false}')");

        runAndReadParam();

        // The whole stored text is compared, so any rewrite that changes the text, such as added
        // keys or other spacing, fails here.
        assertEquals(Collections.singletonList("{\"usedap\":false}"),
                TestDb.rows("select fdata from t_bas_sysparameter where fid = '1RUKCGD+P1PL'"));
    }
}
