/*
 * Expects GLPayBillUpgradeServicelmpl to give plan entries with a blank status a status from their
 * amounts, then set the headers of bills that had such entries. A failed plan update must leave
 * the headers as they were. Without blank entries, the run only logs that nothing needs updating.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fr.enums.BillStatusEnum;

class GLPayBillUpgradeServicelmplTest {
    /**
     * Codes come from BillStatusEnum, so expected rows follow its letters.
     */
    private static final String PAID = BillStatusEnum.PAYED_STATUS.getType();
    private static final String PART = BillStatusEnum.PARTPAY_STATUS.getType();
    private static final String WAIT = BillStatusEnum.WAITPAY_STATUS.getType();
    private static final String NOPAY = BillStatusEnum.NOPAY_STATUS.getType();

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    @Test
    void blankPlanEntriesAndTheirHeadersGetTheirPayStatus() throws Exception {
        TestDb.sql("insert into t_fr_glrpaybill (fid, fbillno) values (10, 'P10'), (20, 'P20'), (30, 'P30'), (40, 'P40'), (50, 'P50')",
                "insert into t_fr_glrpayplan (fentryid, fid, fplanbillstatus, fpayamount, flockedamt, funlockamt, fsettledamt) values "
                        + "(1, 10, ' ', 100, 0, 0, 100), (2, 10, ' ', 100, 0, 0, 40), (3, 20, ' ', 100, 100, 0, 0), "
                        + "(4, 10, ' ', 100, 100, 100, 0), (5, 30, ' ', 100, 0, 0, 100), (6, 40, '" + WAIT + "', 100, 0, 0, 100), "
                        + "(7, 50, ' ', 100, 0, 0, 0)");

        UpgradeResult result = new GLPayBillUpgradeServicelmpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        // Settled equal to the pay amount gives paid (1, 5) and less gives partly paid (2). Locked
        // with nothing settled gives waiting (3), locked and fully unlocked gives no payment (4),
        // and all zeros gives waiting (7). Entry 6 was not blank and keeps its code.
        assertEquals(Arrays.asList("1|" + PAID, "2|" + PART, "3|" + WAIT, "4|" + NOPAY, "5|" + PAID, "6|" + WAIT, "7|" + WAIT),
                TestDb.rows("select fentryid, fplanbillstatus from t_fr_glrpayplan order by fentryid"));
        // 10: settled 140 of 300, partly paid; 20: locked 100, nothing settled, waiting; 30: all settled, paid;
        // 40 has no blank entry and 50 matches no header rule, so both stay blank.
        assertEquals(Arrays.asList("10|" + PART, "20|" + WAIT, "30|" + PAID, "40| ", "50| "),
                TestDb.rows("select fid, fbillstatus from t_fr_glrpaybill order by fid"));
    }

    @Test
    void aFailedPlanUpdateIsReportedAndLeavesTheHeaders() throws Exception {
        // The check rejects the paid code, so setting entry 1 to paid fails.
        TestDb.sql("alter table t_fr_glrpayplan add constraint plan_not_paid check (fplanbillstatus <> '" + PAID + "')",
                "insert into t_fr_glrpaybill (fid, fbillno) values (10, 'P10')",
                "insert into t_fr_glrpayplan (fentryid, fid, fplanbillstatus, fpayamount, fsettledamt) values (1, 10, ' ', 100, 100)");

        UpgradeResult result = new GLPayBillUpgradeServicelmpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertFalse(result.isSuccess());
        // Header 10 stays blank, so headers are set only after the plan update succeeds.
        assertEquals(Arrays.asList("10| "), TestDb.rows("select fid, fbillstatus from t_fr_glrpaybill"));
    }

    @Test
    void withoutBlankEntriesNoUpdateIsNeeded() throws Exception {
        // The only entry already holds the paid code, so there is no blank entry and no header row
        // is needed.
        TestDb.sql("insert into t_fr_glrpayplan (fentryid, fid, fplanbillstatus, fpayamount) values (1, 10, '" + PAID + "', 100)");

        UpgradeResult result = new GLPayBillUpgradeServicelmpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        assertEquals("总账付款申请单的付款状态无需更新。", result.getLog());
    }
}
