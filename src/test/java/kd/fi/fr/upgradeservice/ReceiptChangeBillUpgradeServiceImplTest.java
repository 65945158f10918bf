/*
 * Expects ReceiptChangeBillUpgradeServiceImpl to give each receipt change bill without a detail
 * one detail with sequence 1, the bill's payee and source bill id. The detail also carries that
 * pay bill's number when it exists. A failed insert must leave no new detail.
 */
package kd.fi.fr.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReceiptChangeBillUpgradeServiceImplTest {
    private static final String DETAILS = "select fid, fseq, fsourcebillno, fsourcebillid, fpayee from t_fr_receiptchangedetail order by fid";

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
        // Bill 1 points to existing pay bill 10, bill 2 to missing bill 99, and bill 3 already has
        // a detail.
        TestDb.sql("insert into t_fr_glrpaybill (fid, fbillno) values (10, 'PAY-1')",
                "insert into t_fr_receiptchangebill (fid, fpayee, fsourcebill) values (1, 'P1', 10), (2, 'P2', 99), (3, 'P3', 10)",
                "insert into t_fr_receiptchangedetail (fentryid, fid, fseq, fsourcebillid, fpayee) values (1, 3, 1, 'old', 'P3')");
    }

    @Test
    void billsWithoutDetailGetOneDetail() throws Exception {
        assertTrue(new ReceiptChangeBillUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        // Bill 2 gets a null source number since no pay bill 99 exists; bill 3's detail stays as
        // it was.
        assertEquals(Arrays.asList("1|1|PAY-1|10|P1", "2|1|null|99|P2", "3|1|null|old|P3"), TestDb.rows(DETAILS));
    }

    @Test
    void aFailedInsertLeavesNoDetailBehind() throws Exception {
        TestDb.sql("alter table t_fr_receiptchangedetail add constraint ck_payee check (fpayee <> 'P2')");

        assertFalse(new ReceiptChangeBillUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());

        // The check rejects payee P2, and bill 1's detail is missing too, so the inserts succeed
        // or fail together.
        assertEquals(Arrays.asList("3|1|null|old|P3"), TestDb.rows(DETAILS));
    }
}
