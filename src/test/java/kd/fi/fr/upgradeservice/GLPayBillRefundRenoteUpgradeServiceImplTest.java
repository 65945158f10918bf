/*
 * Expects GLPayBillRefundRenoteUpgradeServiceImpl to set each plan entry's frefund and frenote
 * from its live write-backs, and to flag a bill with frefundornote when one of its entries has a
 * flag.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GLPayBillRefundRenoteUpgradeServiceImplTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    @Test
    void flagsFollowTheLiveWriteBacks() throws Exception {
        TestDb.sql("insert into t_fr_glrpaybill (fid, fbillno) values (10, 'PAY-1'), (20, 'PAY-2'), (30, 'PAY-3'), (40, 'PAY-4')",
                "insert into t_fr_glrpayplan (fentryid, fid, frefund) values (1, 10, '0'), (2, 20, '0'), (3, 30, '1'), (4, 40, '0')",
                "insert into t_fr_glrpayplanwriteback (fdetailid, fentryid, foperate, famount, ftombstone) values "
                        + "(1, 1, 'refund', 30, '0'), (2, 2, 'renote', 50, '0'), (3, 4, 'refund', 30, '1'), (4, 4, 'renote', 0, '0')");

        assertTrue(new GLPayBillRefundRenoteUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        // Entry 1 has a live refund and entry 2 a live renote. Entry 3 loses its old '1' since it
        // has no write-back. Entry 4's refund is tombstoned and its renote has amount 0, so
        // neither flag is set.
        assertEquals(Arrays.asList("1|1|0", "2|0|1", "3|0|0", "4|0|0"),
                TestDb.rows("select fentryid, frefund, frenote from t_fr_glrpayplan order by fentryid"));
        // Bills follow their entries: 10 and 20 become 1, while 30, whose entry was cleared, and
        // 40 become 0.
        assertEquals(Arrays.asList("10|1", "20|1", "30|0", "40|0"),
                TestDb.rows("select fid, frefundornote from t_fr_glrpaybill order by fid"));
    }
}
