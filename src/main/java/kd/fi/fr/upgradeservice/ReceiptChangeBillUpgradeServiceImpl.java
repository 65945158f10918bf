/*
 * Copies the old payee fields of receipt change bills that have no change detail yet into one new
 * detail row per bill, as an upgrade step that runs before an SQL script. One query joins each
 * bill to its source bill and its details, and the loop keeps only bills without a detail, each
 * once. The kept rows become parameter arrays with generated entry ids and are inserted in batches
 * inside a new transaction. With nothing to insert the method reports success at once; on any
 * error it rolls back and reports failure.
 */
package kd.fi.fr.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/***
 * 迁移收款信息变更单数据到变更明细
 */
public class ReceiptChangeBillUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ReceiptChangeBillUpgradeServiceImpl.class);

    /**
     * Both joins are left joins, so a bill without details still yields a row, and the loop treats
     * a zero fentryid on that row as "no detail yet".
     */
    private static final String SELECT_SQL1 = "select gl.fbillno, rc.fid, rc.fpayeetype, rc.fpayee, " +
            "rc.fpayeeaccount, rc.fpayeebank, rc.fpayeeaccountnew, rc.fpayeebanknew, rc.fpayeeid, rc.fsourcebill " +
            ", rcd.fentryid " +
            "from t_fr_receiptchangebill rc " +
            " left join t_fr_glrpaybill gl on gl.fid = rc.fsourcebill " +
            "left join t_fr_receiptchangedetail rcd on rcd.fid = rc.fid";


    /**
     * The fifteen placeholders follow the column order here and must match the paramArr indexes
     * filled below.
     */
    private static final String INSERT_SQL1 = "INSERT INTO t_fr_receiptchangedetail(fid,fentryid,fseq,fsourcebillno,fismultipayee," +
            "fsourceentryseq, " +
            "fpayeetype, fpayee, fpayeeaccount, " +
            "fpayeebank, fpayeeaccountnew, fpayeebanknew, fpayeeid, fsourcebillid, fsourcebillentryid) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";




    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // 查询尚无变更明细的收款信息变更单
        String algoKey = "ReceiptChangeBillUpgradeServiceImpl";
        List<Map<String, Object>> insertMaps = new ArrayList<>(10);
        // Holds the bill ids already queued, so a bill that comes back on more than one joined row
        // gets only one detail.
        Set<Long> rcIdSet = new HashSet<>();
        try (DataSet dataSet = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"),
                SELECT_SQL1)) {
            if (dataSet.hasNext()) {
                for (Row r : dataSet) {
                    // Bills that already have a detail are skipped, which also keeps a second run
                    // from adding duplicate details.
                    if (r.getLong("fentryid") != 0) {
                        continue;
                    }
                    Long fid = r.getLong("fid");
                    if (!rcIdSet.add(fid)) {
                        continue;
                    }

                    Map<String, Object> map = new HashMap<>(16);
                    map.put("fid", r.getLong("fid"));
                    map.put("esourcebillno", r.getString("fbillno"));
                    // A migrated detail is never marked multi-payee and points at no source entry,
                    // so it gets these fixed values and source entry id "0" below.
                    map.put("eismultipayee", "0");
                    map.put("esourceentryseq", "-");
                    map.put("epayeetype", r.getString("fpayeetype"));
                    map.put("epayee", r.getString("fpayee"));
                    map.put("epayeeaccount", r.getString("fpayeeaccount"));
                    map.put("epayeebank", r.getLong("fpayeebank"));
                    map.put("epayeeaccountnew", r.getString("fpayeeaccountnew"));
                    map.put("epayeebanknew", r.getLong("fpayeebanknew"));
                    map.put("epayeeid", r.getString("fpayeeid"));
                    // The source bill id is stored as text rather than as a number.
                    map.put("esourcebillid", String.valueOf(r.getLong("fsourcebill")));
                    map.put("esourcebillentryid", "0");
                    insertMaps.add(map);
                }
            }
        }
        if (insertMaps.isEmpty()) {
            result.setLog(ResManager.loadKDString("没有数据需要更新。",
                    "ReceiptChangeBillUpgradeService_0", "fi-fr-upgradeservice"));
            result.setSuccess(true);
            return result;
        }

        try (TXHandle h = TX.requiresNew("t_fr_receiptchangedetail_updata")) {

            try {
                log.info("开始更新收款信息变更单， insertMaps.size = " + insertMaps.size());

                // One id per queued map is generated in a single call, and entryIds[i] belongs to
                // insertMaps.get(i).
                long[] entryIds = DB.genLongIds("t_fr_receiptchangedetail", insertMaps.size());
                List<Object[]> insertParams = new ArrayList<>(10);
                for (int i = 0; i < insertMaps.size(); i++) {
                    Map<String, Object> map = insertMaps.get(i);
                    long fentryid = entryIds[i];

                    Object[] paramArr = new Object[15];
                    paramArr[0] = map.get("fid");
                    paramArr[1] = fentryid;
                    // Each bill gets exactly one detail row, so its sequence is always 1.
                    paramArr[2] = 1;
                    paramArr[3] = map.get("esourcebillno");
                    paramArr[4] = map.get("eismultipayee");
                    paramArr[5] = map.get("esourceentryseq");
                    paramArr[6] = map.get("epayeetype");
                    paramArr[7] = map.get("epayee");
                    paramArr[8] = map.get("epayeeaccount");
                    paramArr[9] = map.get("epayeebank");
                    paramArr[10] = map.get("epayeeaccountnew");
                    paramArr[11] = map.get("epayeebanknew");
                    paramArr[12] = map.get("epayeeid");
                    paramArr[13] = map.get("esourcebillid");
                    paramArr[14] = map.get("esourcebillentryid");
                    insertParams.add(paramArr);
                    // Flushes every 999 rows to keep each batch bounded; for 2500 maps this sends
                    // 999 and 999 here and the last 502 in the tail flush below.
                    if (insertParams.size() >= 999) {
                        DB.executeBatch(
                                DBRoute.of("fi"),
                                INSERT_SQL1, insertParams);
                        insertParams.clear();
                    }
                }

                // Sends whatever is left after the loop, anything from 1 to 998 rows.
                if (!insertParams.isEmpty()) {
                    DB.executeBatch(
                            DBRoute.of("fi"),
                            INSERT_SQL1, insertParams);
                    insertParams.clear();
                }
                result.setLog(ResManager.loadKDString("更新收款信息变更单变更明细成功。",
                        "ReceiptChangeBillUpgradeService_1", "fi-fr-upgradeservice"));
                result.setSuccess(true);

            } catch (Throwable ex) {
                log.info("更新收款信息变更单变更明细失败。");
                // Every batch runs inside this requiresNew handle, so marking rollback undoes all
                // rows already inserted, not just the failing batch.
                h.markRollback();
                result.setLog(ResManager.loadKDString("更新收款信息变更单变更明细失败。",
                        "ReceiptChangeBillUpgradeService_2", "fi-fr-upgradeservice"));
                // The error is not rethrown, so the caller learns of the failure only from this
                // flag and the log text.
                result.setSuccess(false);
            }
        }
        return result;
    }

}
