/*
 * Expects GLPayBillAddAmountUpgradeServiceImpl to join a pay bill to agent pay bills by bill
 * number and to payment bills by id. It fills amounts on live save write-backs and inserts
 * write-back rows for target entries that had none. It also covers a failed update and the case
 * with no source bills.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class GLPayBillAddAmountUpgradeServiceImplTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    @Test
    void liveSaveWriteBacksTakeTheAmountAndEntriesWithoutOneGetANewRow() throws Exception {
        // Pay bill PAY-1 (id 10) is the source of agent pay bill 100 by number and of payment bill
        // 200 by id; entry 1001 has plain amount 80 and entry 2001 actual amount 60.
        TestDb.sql("insert into t_fr_glrpaybill (fid, fbillno) values (10, 'PAY-1')",
                "insert into t_cas_agentpaybill (fid, fsourcebillnumber) values (100, 'PAY-1')",
                "insert into t_cas_agentpaybillentry (fentryid, fid, fsourceentryid, fplainamount) values (1001, 100, 501, 80)",
                "insert into t_cas_paymentbill (fid, fsourcebillid) values (200, 10)",
                "insert into t_cas_paymentbillentry (fentryid, fid, fsourcebillentryid, factamount) values (2001, 200, 502, 60)",
                "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, ftargetentryid, foperate, famount, ftombstone) values "
                        + "(1, 501, 1001, 'save', 0, '1'), (2, 501, 1001, 'refund', 5, '0'), (3, 501, 1001, 'save', 0, '0')");

        UpgradeResult result = new GLPayBillAddAmountUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        // Only row 3, a save with tombstone '0', takes the 80; row 1 is tombstoned and row 2 is a
        // refund, so both keep their amounts.
        assertEquals(Arrays.asList("1|save|0", "2|refund|5", "3|save|80"), TestDb.rows(
                "select fdetailid, foperate, famount from t_fr_glrpayplanwriteback where ftargetentryid = 1001 order by fdetailid"));
        // Entry 2001 had no write-back row, so one is expected with target entity cas_paybill,
        // bill 200, operation save, amount 60 and a write-back time set.
        assertEquals(Arrays.asList("502|cas_paybill|200|save|60|TRUE"), TestDb.rows(
                "select fentryid, ftargetentity, ftargetid, foperate, famount, fwritebacktime is not null "
                        + "from t_fr_glrpayplanwriteback where ftargetentryid = 2001 and fdetailid not in (1, 2, 3)"));
    }

    @Test
    void aFailedUpdateStaysFailedAfterTheInserts() throws Exception {
        // The check rejects the 5000 meant for row 3 but lets the 60 for entry 2001 through.
        TestDb.sql("alter table t_fr_glrpayplanwriteback add constraint amount_below_1000 check (famount < 1000)",
                "insert into t_fr_glrpaybill (fid, fbillno) values (10, 'PAY-1')",
                "insert into t_cas_agentpaybill (fid, fsourcebillnumber) values (100, 'PAY-1')",
                "insert into t_cas_agentpaybillentry (fentryid, fid, fsourceentryid, fplainamount) values (1001, 100, 501, 5000)",
                "insert into t_cas_paymentbill (fid, fsourcebillid) values (200, 10)",
                "insert into t_cas_paymentbillentry (fentryid, fid, fsourcebillentryid, factamount) values (2001, 200, 502, 60)",
                "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, ftargetentryid, foperate) values (3, 501, 1001, 'save')");

        UpgradeResult result = new GLPayBillAddAmountUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertFalse(result.isSuccess());
        assertEquals("更新总账付款申请单付款计划反写子分录的金额失败。", result.getLog());
        // Row 3 keeps 0 and the 2001 row is still inserted, yet the result stays failed with the
        // update's message.
        assertEquals(Arrays.asList("1001|0", "2001|60"),
                TestDb.rows("select ftargetentryid, famount from t_fr_glrpayplanwriteback order by ftargetentryid"));
    }

    @Test
    void withoutSourceBillsThereIsNothingToUpdate() {
        UpgradeResult result = new GLPayBillAddAmountUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        // With no agent or payment bills, the run succeeds and only logs that there is no data to
        // update.
        assertEquals("没有数据需要更新。", result.getLog());
    }
}
