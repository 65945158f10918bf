/*
 * Brings the refund and renote flags on general-ledger pay-plan entries in line with the
 * write-back log, then flags the owning pay-bill headers. A first read collects the entry ids that
 * had a refund or renote, and a second read finds entries already flagged. Comparing the two
 * gives, per flag, entries to set to '1', entries already correct, and flagged entries with no
 * write-back record that get reset to '0'. Every write then runs in one new transaction, in
 * batches of up to 1000, and the outcome is reported through an UpgradeResult.
 */
package kd.fi.fr.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

/**
 * 更新总账付款申请单业务表中数据，根据冗余字段赋值付款申请单部分中退票字段与退款字段为新版业务规则
 */
public class GLPayBillRefundRenoteUpgradeServiceImpl implements IUpgradeService {
	
	
	private static final Log log = LogFactory.getLog(GLPayBillRefundRenoteUpgradeServiceImpl.class);
	
	
	/**
	 * Only live write-back rows (tombstone '0') count, and rows with a zero amount or a zero entry
	 * id are ignored, so an operation that moved no money sets no flag.
	 */
	private static final String SELECT_SQL1 = "select fentryid, foperate, famount, ftargetentryid, fdetailid from t_fr_glrpayplanwriteback "
			+ "where ftombstone = '0' and foperate in ('renote', 'refund') and famount != 0 and fentryid != 0";
	
	/**
	 * Reads every plan entry with either flag already '1'; an entry with both flags set is checked
	 * once for each flag in the loop below.
	 */
	private static final String SELECT_SQL2 = "select fid, fentryid, frenote, frefund from t_fr_glrpayplan where frenote = '1' or frefund = '1'";
	
	/**
	 * Each statement takes one entry id; the first two set a flag and the next two clear it.
	 */
	private static final String UPDATA_SQL1 = "update t_fr_glrpayplan set frefund = '1' where fentryid = ?";
	private static final String UPDATA_SQL2 = "update t_fr_glrpayplan set frenote = '1' where fentryid = ?";
	private static final String UPDATA_SQL3 = "update t_fr_glrpayplan set frefund = '0' where fentryid = ?";
	private static final String UPDATA_SQL4 = "update t_fr_glrpayplan set frenote = '0' where fentryid = ?";
	/**
	 * Reaches the header through the entry's fid, so entries sharing a header each write the same
	 * value to it, which leaves the same result.
	 */
	private static final String UPDATA_SQL5 = "update t_fr_glrpaybill set frefundornote = '1' where fid = (select fid from  t_fr_glrpayplan where fentryid  = ?)";
	
	/**
	 * Ignores all four arguments and runs the whole update each time it is called.
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		return updatePayPlanAndWriteBack();
	}
	
	public UpgradeResult updatePayPlanAndWriteBack() {
		UpgradeResult result = new UpgradeResult();
		String algoKey = "GLPayBillRefundRenoteUpgradeServiceImpl";
		// Entry ids from the write-back log, one set per operation; a set keeps one copy when
		// several rows share an entry.
		Set<Long> refundSet = new HashSet<>(16);
		Set<Long> renoteSet = new HashSet<>(16);
		try(DataSet writeBackData = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), SELECT_SQL1)) {
			if (writeBackData.hasNext()) {
				for (Row r : writeBackData) {
					String op=r.getString("foperate");
					if (StringUtils.equals("refund", op)) {
						refundSet.add(r.getLong("fentryid"));
					}
					if (StringUtils.equals("renote", op)) {
						renoteSet.add(r.getLong("fentryid"));
					}
				}
			}
		}
		// Built before the second read prunes refundSet and renoteSet, so it keeps every entry
		// found in the write-back log, even those whose own flags were already correct.
		Set<Long> refundOrRenoteSet = new HashSet<>(16);
		refundOrRenoteSet.addAll(refundSet);
		refundOrRenoteSet.addAll(renoteSet);
		Set<Long> setRefund0Set = new HashSet<>(16);
		Set<Long> setRenote0Set = new HashSet<>(16);
		// Example: write-back refunds for entries 10 and 11, and plan entries 10 and 12 with
		// frefund '1', leave refundSet {11}, setRefund0Set {12} and refundOrRenoteSet {10, 11}.
		try(DataSet planData = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), SELECT_SQL2)) {
			if (planData.hasNext()) {
				for (Row r : planData) {
					//标识已为'1'且回写记录中存在的无需再更新；回写记录中不存在的需将标识重置为'0'
					if (StringUtils.equals("1", r.getString("frefund"))) {
						if (refundSet.contains(r.getLong("fentryid"))) {
							refundSet.remove(r.getLong("fentryid"));
						} else {
							setRefund0Set.add(r.getLong("fentryid"));
						}
					}
					if (StringUtils.equals("1", r.getString("frenote"))) {
						if (renoteSet.contains(r.getLong("fentryid"))) {
							renoteSet.remove(r.getLong("fentryid"));
						} else {
							setRenote0Set.add(r.getLong("fentryid"));
						}
					}
				}
			}
		}
		// All five update groups share this transaction, so a failure in any of them marks the
		// whole transaction for rollback in the catch before the handle is closed.
		try(TXHandle txHandle = TX.requiresNew("fi_fr_glrpayplanwriteback_renoterefund_updata")) {
			try {
				if (!refundSet.isEmpty()) {
					log.info("开始更新总账付款申请单付款计划退款标识， refundSet.size = " + refundSet.size());
					List<Object[]> updatePlanRefundParams = new ArrayList<>(16);
					for (Long entryid : refundSet) {
						Object[] paramArr = {entryid};
						updatePlanRefundParams.add(paramArr);
						// Sends each full batch of 1000 and reuses the list; the partial batch
						// left over is sent after the loop, so 2500 ids go as 1000, 1000 and 500.
						if (updatePlanRefundParams.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL1, updatePlanRefundParams);
							updatePlanRefundParams.clear();
						}
					}
					if (!updatePlanRefundParams.isEmpty()) {
						DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL1, updatePlanRefundParams);
						updatePlanRefundParams.clear();
					}
					
				}
				if (!renoteSet.isEmpty()) {
					log.info("开始更新总账付款申请单付款计划退票标识， renoteSet.size = " + renoteSet.size());
					List<Object[]> updatePlanRenoteParams = new ArrayList<>(16);
					for (Long entryid : renoteSet) {
						Object[] paramArr = {entryid};
						updatePlanRenoteParams.add(paramArr);
						if (updatePlanRenoteParams.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL2, updatePlanRenoteParams);
							updatePlanRenoteParams.clear();
						}
					}
					if (!updatePlanRenoteParams.isEmpty()) {
						DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL2, updatePlanRenoteParams);
						updatePlanRenoteParams.clear();
					}
				}
				if (!setRefund0Set.isEmpty()) {
					log.info("开始更新总账付款申请单付款计划退款标识为0， setRefund0Set.size = " + setRefund0Set.size());
					List<Object[]> updatePlanRefund0Params = new ArrayList<>(16);
					for (Long fentryid : setRefund0Set) {
						Object[] paramArr = {fentryid};
						updatePlanRefund0Params.add(paramArr);
						if (updatePlanRefund0Params.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL3, updatePlanRefund0Params);
							updatePlanRefund0Params.clear();
						}
					}
					if (!updatePlanRefund0Params.isEmpty()) {
						DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL3, updatePlanRefund0Params);
						updatePlanRefund0Params.clear();
					}
				}
				if (!setRenote0Set.isEmpty()) {
					log.info("开始更新总账付款申请单付款计划退票标识为0， setRenote0Set.size = " + setRenote0Set.size());
					List<Object[]> updatePlanRenote0Params = new ArrayList<>(16);
					for (Long fentryid : setRenote0Set) {
						Object[] paramArr = {fentryid};
						updatePlanRenote0Params.add(paramArr);
						if (updatePlanRenote0Params.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL4, updatePlanRenote0Params);
							updatePlanRenote0Params.clear();
						}
					}
					if (!updatePlanRenote0Params.isEmpty()) {
						DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL4, updatePlanRenote0Params);
						updatePlanRenote0Params.clear();
					}
				}
				// Header flags are only ever set to '1' here and never cleared, even for headers
				// whose entries had their plan flags reset to '0' above.
				if (!refundOrRenoteSet.isEmpty()) {
					log.info("开始更新总账付款申请单单据头退款退票标识， refundOrRenoteSet.size = " + refundOrRenoteSet.size());
					List<Object[]> updateRefundOrRenoteParams = new ArrayList<>(16);
					for (Long fentryid : refundOrRenoteSet) {
						Object[] paramArr = {fentryid};
						updateRefundOrRenoteParams.add(paramArr);
						if (updateRefundOrRenoteParams.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL5, updateRefundOrRenoteParams);
							updateRefundOrRenoteParams.clear();
						}
					}
					if (!updateRefundOrRenoteParams.isEmpty() ) {
						DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL5, updateRefundOrRenoteParams);
						updateRefundOrRenoteParams.clear();
					}
				}
				result.setLog(ResManager.loadKDString("更新总账付款申请单付款计划退款退票标识、单据头退款退票标识成功。", "GLPayBillRefundRenoteUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
				result.setSuccess(true);
			} catch (Throwable e) {
				log.info("更新总账付款申请单付款计划退款退票标识、单据头退款退票标识失败。");
				txHandle.markRollback();
				result.setLog(ResManager.loadKDString("更新总账付款申请单付款计划退款退票标识、单据头退款退票标识失败。", "GLPayBillRefundRenoteUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
				result.setSuccess(false);
			}
		}
		return result;
	}
}
