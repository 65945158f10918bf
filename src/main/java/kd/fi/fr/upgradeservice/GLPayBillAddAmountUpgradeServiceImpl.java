/*
 * Fills in the amount on payment-plan write-back rows of general-ledger pay bills, using the
 * amounts of the agent-pay and payment bill entries derived from them, and adds a write-back row
 * for each entry that has none. The single upgrade method first gathers those entries into a map
 * keyed by entry id, holding ready-made insert parameters. It then reads the existing write-back
 * rows for those ids and queues amount updates, removing each matched entry from the map. Whatever
 * is left in the map is inserted afterwards, so the update pass must run before the insert loop.
 */
package kd.fi.fr.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 为总账付款申请单的付款计划反写子分录补充金额（取代付单、付款单的金额），没有对应反写子分录的则新增
 *
 **/
public class GLPayBillAddAmountUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(GLPayBillAddAmountUpgradeServiceImpl.class);
    /**
     * Agent-pay bill entries whose bill is linked to a GL pay bill through the GL bill's number.
     */
    private static final String SELECT_SQL1 = "select fsourceentryid,fid,fentryid,fplainamount from t_cas_agentpaybillentry where fid in (select t_cas_agentpaybill.fid from t_cas_agentpaybill join t_fr_glrpaybill on t_cas_agentpaybill.fsourcebillnumber = t_fr_glrpaybill.fbillno)";
    /**
     * Payment bill entries whose bill is linked to a GL pay bill through the GL bill's id.
     */
    private static final String SELECT_SQL2 = "select fsourcebillentryid,fid,fentryid,factamount from t_cas_paymentbillentry where fid in (select t_cas_paymentbill.fid from t_cas_paymentbill join t_fr_glrpaybill on t_cas_paymentbill.fsourcebillid = t_fr_glrpaybill.fid)";
    /**
     * The IN list is appended at run time from the collected entry ids.
     */
    private static final String SELECT_SQL3 = "select fdetailid,ftargetentryid,foperate,ftombstone from t_fr_glrpayplanwriteback where ftargetentryid in ";
    private static final String UPDATA_SQL1 = "update t_fr_glrpayplanwriteback set famount = ? where fdetailid = ?";
    private static final String INSERT_SQL1 = "insert into t_fr_glrpayplanwriteback (fdetailid,fentryid,ftargetentity,ftargetid,ftargetentryid,fwritebacktime,foperate,famount) values (?,?,?,?,?,?,?,?)";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        final String algoKey = "GLPayBillAddAmountUpgradeServiceImpl";
        // Keyed by the cash-bill entry id, each value is an 8-slot array in INSERT_SQL1 column
        // order; slots 0, 5 and 6 (detail id, time, operation) stay empty until the insert loop.
        Map<Long, Object[]> casPayBill = new HashMap<>();
        //初始化fentryid、ftargetentity、ftargetid、ftargetentryid、famount
        try (DataSet dataSet = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), SELECT_SQL1)) {
            if (dataSet.hasNext()) {
                for (Row row : dataSet) {
                    Object[] params = new Object[8];
                    params[1] = row.getLong("fsourceentryid");
                    params[2] = "cas_agentpaybill";
                    params[3] = row.getLong("fid");
                    params[4] = row.getLong("fentryid");
                    params[7] = row.getBigDecimal("fplainamount");
                    casPayBill.put(row.getLong("fentryid"), params);
                }
            }
        }
        try (DataSet dataSet = DB.queryDataSet(algoKey + "_2", DBRoute.of("fi"), SELECT_SQL2)) {
            if (dataSet.hasNext()) {
                for (Row row : dataSet) {
                    Object[] params = new Object[8];
                    params[1] = row.getLong("fsourcebillentryid");
                    params[2] = "cas_paybill";
                    params[3] = row.getLong("fid");
                    params[4] = row.getLong("fentryid");
                    params[7] = row.getBigDecimal("factamount");
                    // Both queries share this key space, so an entry id returned by both keeps the
                    // payment-bill values.
                    casPayBill.put(row.getLong("fentryid"), params);
                }
            }
        }
        // An empty map also means the IN list at the next query would be empty, so returning here
        // avoids building it.
        if (casPayBill.size() < 1) {
            result.setLog(ResManager.loadKDString("没有数据需要更新。", "GLPayBillAddAmountUpgradeService_0", "fi-fr-upgradeservice", new Object[0]));
            result.setSuccess(true);
            return result;
        }
        List<Object[]> updateParams = new ArrayList<>(16);
        // The ids are joined with commas, for example keys 101 and 102 give "in (101,102)".
        try (DataSet dataSet = DB.queryDataSet(algoKey + "_3", DBRoute.of("fi"), SELECT_SQL3 + "(" + StringUtils.join(casPayBill.keySet().toArray(), ',') + ")")) {
            if (dataSet.hasNext()) {
                for (Row row : dataSet) {
                    Object[] params = new Object[2];
                    Long ftargetentryid = row.getLong("ftargetentryid");
                    String ftombstone = row.getString("ftombstone");
                    String foperate = row.getString("foperate");
                    // Only live rows (tombstone "0") count as matches; rows for renote, refund,
                    // their cancellations or delete are skipped, so an entry with only such rows
                    // still gets a new row.
                    if (ftombstone.equals("0") && !foperate.equals("renote") && !foperate.equals("cancelRenote") && !foperate.equals("refund") && !foperate.equals("cancelRefund") && !foperate.equals("delete")) {
                        // Removing the entry marks it as handled, so it is not inserted later and
                        // a second live row for the same entry finds nothing here.
                        Object[] casEntry = casPayBill.remove(ftargetentryid);
                        if (casEntry != null) {
                            // The update parameters are the amount then fdetailid, matching
                            // UPDATA_SQL1. For example, entry 101 with amount 50 and a live row
                            // with fdetailid 9 queues (50, 9).
                            params[0] = casEntry[7];
                            params[1] = row.getLong("fdetailid");
                            updateParams.add(params);
                        } else {
                            // Reached only for a second qualifying row of the same target entry;
                            // that row's amount is left unchanged.
                            log.error("总账付款申请单反写子分录表fdetailid:" + row.getLong("fdetailid") + "赋值famount为null");
                        }
                    }
                }
            }
        }
        // The update runs in its own new transaction, so a failure here rolls back only the update
        // and the insert step still runs, but the result keeps the failure.
        boolean updateFailed = false;
        try (TXHandle txHandle = TX.requiresNew("fi_fr_glrpayplanwriteback_amount_updata")) {
            try {
                if (!updateParams.isEmpty()) {
                    log.info("开始更新总账付款申请单付款计划反写子分录的金额");
                    // Log and success are set only when rows were updated, so a run with nothing
                    // to update leaves them to the insert step.
                    DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL1, updateParams);
                    result.setLog(ResManager.loadKDString("更新总账付款申请单付款计划反写子分录的金额成功。", "GLPayBillAddAmountUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
                    result.setSuccess(true);
                }
            } catch (Throwable exception) {
                log.info("更新总账付款申请单付款计划反写子分录的金额失败");
                txHandle.markRollback();
                result.setErrorInfo(exception.getMessage());
                result.setLog(ResManager.loadKDString("更新总账付款申请单付款计划反写子分录的金额失败。", "GLPayBillAddAmountUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
                result.setSuccess(false);
                updateFailed = true;
            }
        }
        // 剩余没有对应反写子分录的单据分录，新增反写子分录
        List<Object[]> insertParams = new ArrayList<>(16);
        // Runs even when the update failed, because matched entries were already removed from the
        // map before the update was tried.
        for (Map.Entry<Long, Object[]> entry : casPayBill.entrySet()) {
            // One id is requested per entry, so n entries make n id calls.
            long[] detailId = DBServiceHelper.genLongIds("t_fr_glrpayplanwriteback", 1);
            entry.getValue()[0] = detailId[0];
            entry.getValue()[5] = new Date();
            // New rows are recorded as a "save" operation so that the filter above would treat
            // them as live on a later run.
            entry.getValue()[6] = "save";
            insertParams.add(entry.getValue());
        }
        // A successful insert sets log and success again unless the update failed, so a failure
        // of either step stays in the returned result.
        try (TXHandle txHandle = TX.requiresNew("fi_fr_paybill_amount_insert")) {
            try {
                if (!insertParams.isEmpty()) {
                    log.info("开始插入总账付款申请单付款计划反写子分录");
                    DB.executeBatch(DBRoute.of("fi"), INSERT_SQL1, insertParams);
                    if (!updateFailed) {
                        result.setLog(ResManager.loadKDString("插入总账付款申请单付款计划反写子分录成功。", "GLPayBillAddAmountUpgradeService_3", "fi-fr-upgradeservice", new Object[0]));
                        result.setSuccess(true);
                    }
                }
            } catch (Throwable exception) {
                log.info("插入总账付款申请单付款计划反写子分录失败");
                // Unlike the update failure, this path sets no error info, only the log and the
                // success flag.
                txHandle.markRollback();
                result.setLog(ResManager.loadKDString("插入总账付款申请单付款计划反写子分录失败。", "GLPayBillAddAmountUpgradeService_4", "fi-fr-upgradeservice", new Object[0]));
                result.setSuccess(false);
            }
        }
        // Since the map was not empty, at least one of the two steps had rows and set the result.
        return result;
    }
}
