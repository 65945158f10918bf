/*
 * Expects GLPayBillRefundRenoteAmtUpgradeServiceImpl to act on pay bills flagged frefundornote.
 * Plan entries get frenoteamt and frefundamt as sums of their renote and refund write-backs.
 * Write-backs without a receipt id take frecid from the refund bill id of their target agent entry
 * or payment bill. updatePayPlanAndWriteBack limits this to listed bill numbers.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GLPayBillRefundRenoteAmtUpgradeServiceImplTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    @Test
    void sumsTheWriteBacksAndFillsTheRefundBillIds() throws Exception {
        TestDb.sql("insert into t_fr_glrpaybill (fid, fbillno, frefundornote) values (20, 'PAY-2', '1')",
                "insert into t_fr_glrpayplan (fentryid, fid) values (601, 20), (602, 20)",
                "insert into t_cas_agentpaybill (fid, fsourcebillnumber) values (300, 'PAY-2')",
                "insert into t_cas_agentpaybillentry (fentryid, fid) values (3001, 300), (3002, 300)",
                "insert into t_cas_agentpaybillentry_e (fentryid, frefundbillid) values (3001, 9001)",
                "insert into t_cas_paymentbill (fid, fsourcebillid) values (400, 20)",
                "insert into t_cas_paymentbillentry (fentryid, fid) values (4001, 400)",
                "insert into t_cas_paymentbill_e (fid, frefundbillid) values (400, 9004)",
                "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, ftargetentryid, foperate, famount) values "
                        + "(1, 602, 3001, 'renote', 100), (2, 602, 3002, 'renote', 50), (3, 601, 4001, 'refund', 30)");

        assertTrue(new GLPayBillRefundRenoteAmtUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        // Entry 602 sums renotes 100 + 50 = 150, entry 601 has one refund of 30, and each gets 0
        // for the kind it lacks.
        assertEquals(Arrays.asList("601|0|30", "602|150|0"),
                TestDb.rows("select fentryid, frenoteamt, frefundamt from t_fr_glrpayplan order by fentryid"));
        // Row 1 targets agent entry 3001 and takes 9001 from its _e row. Row 2 targets 3002, which
        // has no _e row, and gets 0. Row 3 targets payment entry 4001 and takes 9004 from bill
        // 400's _e row.
        assertEquals(Arrays.asList("1|9001", "2|0", "3|9004"),
                TestDb.rows("select fdetailid, frecid from t_fr_glrpayplanwriteback order by fdetailid"));
    }

    @Test
    void rowsThatAlreadyHaveAReceiptIdStillCountAndKeepIt() throws Exception {
        TestDb.sql("insert into t_fr_glrpaybill (fid, fbillno, frefundornote) values (20, 'PAY-2', '1')",
                "insert into t_fr_glrpayplan (fentryid, fid, frenoteamt) values (602, 20, 150)",
                "insert into t_cas_agentpaybill (fid, fsourcebillnumber) values (300, 'PAY-2')",
                "insert into t_cas_agentpaybillentry (fentryid, fid) values (3001, 300)",
                "insert into t_cas_agentpaybillentry_e (fentryid, frefundbillid) values (3001, 9001)",
                "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, ftargetentryid, foperate, famount, frecid) values "
                        + "(1, 602, 3001, 'renote', 100, 8001), (2, 602, 3002, 'renote', 50, 0)");

        assertTrue(new GLPayBillRefundRenoteAmtUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        // Row 1 still counts in the sum of 100 + 50 = 150 although it already had a receipt id.
        assertEquals(Arrays.asList("602|150"), TestDb.rows("select fentryid, frenoteamt from t_fr_glrpayplan"));
        // The stored 8001 is not replaced by 9001, and row 2 stays 0 because agent entry 3002 does
        // not exist here.
        assertEquals(Arrays.asList("1|8001", "2|0"),
                TestDb.rows("select fdetailid, frecid from t_fr_glrpayplanwriteback order by fdetailid"));
    }

    @Test
    void aListOfBillNumbersLimitsTheUpdateToThoseBills() throws Exception {
        // Bill number B'1 holds a quote, written twice in SQL; the test expects that number from
        // the list to still match bill 20.
        TestDb.sql("insert into t_fr_glrpaybill (fid, fbillno, frefundornote) values (20, 'B''1', '1'), (30, 'PAY-3', '1')",
                "insert into t_fr_glrpayplan (fentryid, fid) values (601, 20), (701, 30)",
                "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, foperate, famount) values "
                        + "(1, 601, 'renote', 40), (2, 701, 'renote', 70)");

        assertTrue(new GLPayBillRefundRenoteAmtUpgradeServiceImpl().updatePayPlanAndWriteBack(Arrays.asList("B'1", "PAY-9")).isSuccess());

        // Bill 20 is listed and gets 40, bill 30 is not so entry 701 stays 0, and PAY-9 matches
        // nothing without failing the run.
        assertEquals(Arrays.asList("601|40", "701|0"),
                TestDb.rows("select fentryid, frenoteamt from t_fr_glrpayplan order by fentryid"));
    }
}
