/*
 * Repairs refund and renote data on general-ledger pay bills whose frefundornote flag is '1',
 * optionally only for given bill numbers. Two queries map downstream agent-pay and payment entries
 * to their refund bill IDs. A third query reads the live refund and renote write-back rows and
 * uses that map to fill the missing receipt ID on each row. The same query sums the amounts per
 * pay-plan entry. The map must be complete before the third query runs, and all updates are
 * written in one new transaction.
 */
package kd.fi.fr.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.util.CollectionUtils;

public class GLPayBillRefundRenoteAmtUpgradeServiceImpl implements IUpgradeService {
	private static final Log log = LogFactory.getLog(GLPayBillRefundRenoteAmtUpgradeServiceImpl.class);
	/**
	 * The filter from getAppendSql is inserted inside the innermost subquery, before the suffix
	 * closes both subqueries. Agent-pay bills are linked by source bill number.
	 */
	private static final String SELECT_SQL1_PREFIX = "select cae.fsourceentryid, cae.fid, cae.fentryid, cae.fplainamount, cae_e.frefundbillid from t_cas_agentpaybillentry cae "
		+ " left join t_cas_agentpaybillentry_e cae_e on cae.fentryid = cae_e.fentryid "
		+ " where cae.fid in "
		+ "   (select t_cas_agentpaybill.fid from t_cas_agentpaybill "
		+ "    where t_cas_agentpaybill.fsourcebillnumber in "
		+ "       (select t_fr_glrpaybill.fbillno from t_fr_glrpaybill where t_fr_glrpaybill.frefundornote = '1'";
	private static final String SELECT_SQL1_SUFFIX = " ))";

	/**
	 * Payment bills are linked by source bill ID instead of bill number. The refund bill ID is
	 * read from the bill-level extension table, so every entry of one payment bill gets the same
	 * refund ID.
	 */
	private static final String SELECT_SQL2_PREFIX = "select  cpe.fsourcebillentryid, cpe.fid,  cpe.fentryid,  cpe.factamount,  cp_e.frefundbillid"
		+ " from  t_cas_paymentbillentry cpe "
		+ " left join t_cas_paymentbill cp on  cpe.fid = cp.fid"
		+ " left join t_cas_paymentbill_e cp_e on  cp.fid = cp_e.fid"
		+ " where cp.fsourcebillid in (select t_fr_glrpaybill.fid from t_fr_glrpaybill where  t_fr_glrpaybill.frefundornote = '1'";
	private static final String SELECT_SQL2_SUFFIX = ")";

	/**
	 * All live write-back rows (ftombstone '0') with operation renote or refund are picked, so the
	 * sums cover the rows that already carry a receipt ID too. UPDATA_SQL1 fills frecid only where
	 * it is still 0.
	 */
	private static final String SELECT_SQL3_PREFIX = "select fgwb.fentryid ,fgwb.foperate, fgwb.famount, fgwb.ftargetentryid, fgwb.fdetailid from t_fr_glrpayplanwriteback fgwb  "
		+ " left join t_fr_glrpayplan fgp on fgwb.fentryid = fgp.fentryid  "
		+ " where fgwb.ftombstone = '0' and fgwb.foperate in ('renote', 'refund') and fgp.fid in (select t_fr_glrpaybill.fid from t_fr_glrpaybill where t_fr_glrpaybill.frefundornote = '1'";
	private static final String SELECT_SQL3_SUFFIX = ")";

	/**
	 * The frecid = 0 guard keeps receipt IDs that are already set, so a rerun only fills rows that
	 * are still empty.
	 */
	private static final String UPDATA_SQL1 = "update t_fr_glrpayplanwriteback set frecid = ? where fdetailid = ? and frecid = 0";
	/**
	 * Amounts are overwritten with the full recomputed sum rather than incremented, so repeated
	 * runs give the same result.
	 */
	private static final String UPDATA_SQL2 = "update t_fr_glrpayplan set frenoteamt = ? where fentryid = ?";
	private static final String UPDATA_SQL3 = "update t_fr_glrpayplan set frefundamt = ? where fentryid = ?";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// A null list gives an empty filter, so every flagged bill is processed.
		return updatePayPlanAndWriteBack(null);
	}

	/**
	 * Can also be called directly with bill numbers to repair only those bills. It returns a
	 * failure result instead of throwing when the update fails.
	 */
	public UpgradeResult updatePayPlanAndWriteBack(List<String> glrpaybillnoList) {
		// 补齐写回子分录上的收款单ID，并重算付款计划的累计退款金额、累计退票金额
		UpgradeResult result = new UpgradeResult();
		String algoKey = "GLPayBillRefundRenoteAmtUpgradeServiceImpl";
		// 过滤方案中指定单据的数据
		String appendSQL = getAppendSql(glrpaybillnoList);
		//保存下游单据分录id和其关联的退款单id
		Map<Long, Long> targetEntryRecIdMap = new HashMap<>();

		// 查询关联的代发单分录
		String selectSQL1 = SELECT_SQL1_PREFIX + appendSQL + SELECT_SQL1_SUFFIX;

		// Keyed by the downstream entry ID. If an ID also appears in the payment query, that later
		// put wins. A null refund ID is stored but is treated as absent by the check below.
		try (DataSet agentEntryDataSet = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), selectSQL1)) {
			if (agentEntryDataSet.hasNext()) {
				for (Row r : agentEntryDataSet) {
					targetEntryRecIdMap.put(r.getLong("fentryid"), r.getLong("frefundbillid"));
				}
			}
		}

		// 查询关联的付款单分录
		String selectSQL2 = SELECT_SQL2_PREFIX + appendSQL + SELECT_SQL2_SUFFIX;

		try (DataSet paymentEntryDataSet = DB.queryDataSet(algoKey + "_2", DBRoute.of("fi"), selectSQL2)) {
			if (paymentEntryDataSet.hasNext()) {
				for (Row r : paymentEntryDataSet) {
					targetEntryRecIdMap.put(r.getLong("fentryid"), r.getLong("frefundbillid"));
				}
			}
		}

		//待修复的SQL和对应参数
		//需修复数据：获取未使用的写回子分录
		List<Object[]> updateWBRecIdParams = new ArrayList<>(16);
		//需修复数据：获取写回子分录上付款计划的累计退款金额
		Map<Long, BigDecimal> wbRefundAmtMap = new HashMap<>();
		//需修复数据：获取写回子分录上付款计划的累计退票金额
		Map<Long, BigDecimal> wbRenoteAmtMap = new HashMap<>();

		// 查询待修复的数据
		String selectSQL3 = SELECT_SQL3_PREFIX + appendSQL + SELECT_SQL3_SUFFIX;

		// Reads targetEntryRecIdMap, which must be fully built by the two queries above.
		try (DataSet writeBackDataSet = DB.queryDataSet(algoKey + "_3", DBRoute.of("fi"), selectSQL3)) {
			if (writeBackDataSet.hasNext()) {
				for (Row r : writeBackDataSet) {
					// A new array is needed for each row because the batch list keeps every array
					// until execution.
					Object[] paramArr = new Object[2];

					//填充待更新写回的记录，只更新能找到关联退款单的数据
					Long targetEntryId = r.getLong("ftargetentryid");
					// Only write-back rows whose target entry has a refund bill ID get frecid set.
					// The others keep 0 until a later run finds one.
					if (targetEntryRecIdMap.get(targetEntryId) != null) {
						paramArr[0] = targetEntryRecIdMap.get(targetEntryId);
						paramArr[1] = r.getLong("fdetailid");
						updateWBRecIdParams.add(paramArr);
					}

					// Example: two renote rows of 30 and 20 on plan entry 7 give {7: 50}, so
					// frenoteamt becomes 50. Plan entries with no live rows of an operation are
					// not updated and keep their stored value.
					if (StringUtils.equals("renote", r.getString("foperate"))) {
						//填充待更新付款计划的累计退票金额
						if (wbRenoteAmtMap.get(r.getLong("fentryid")) != null) {
							wbRenoteAmtMap.put(r.getLong("fentryid"), wbRenoteAmtMap.get(r.getLong("fentryid")).add(r.getBigDecimal("famount")));
						} else {
							wbRenoteAmtMap.put(r.getLong("fentryid"), r.getBigDecimal("famount"));
						}
					} else if (StringUtils.equals("refund", r.getString("foperate"))) {
						//填充待更新付款计划的累计退款金额
						if (wbRefundAmtMap.get(r.getLong("fentryid")) != null) {
							wbRefundAmtMap.put(r.getLong("fentryid"), wbRefundAmtMap.get(r.getLong("fentryid")).add(r.getBigDecimal("famount")));
						} else {
							wbRefundAmtMap.put(r.getLong("fentryid"), r.getBigDecimal("famount"));
						}
					}
				}
			}
		}

		//待更新付款计划的累计退款数据
		List<Object[]> updatePlanRefundAmtParams = new ArrayList<>(16);
		// Parameter order follows the placeholders: the amount first, then the entry ID.
		for (Map.Entry<Long, BigDecimal> entry: wbRefundAmtMap.entrySet()) {
			Object[] params = new Object[2];
			params[0] = entry.getValue();
			params[1] = entry.getKey();
			updatePlanRefundAmtParams.add(params);
		}
		//待更新付款计划的累计退票数据
		List<Object[]> updatePlanRenoteAmtParams = new ArrayList<>(16);
		for (Map.Entry<Long, BigDecimal> entry: wbRenoteAmtMap.entrySet()) {
			Object[] params = new Object[2];
			params[0] = entry.getValue();
			params[1] = entry.getKey();
			updatePlanRenoteAmtParams.add(params);
		}

		// Returns success without opening a transaction when there is nothing to write.
		if (updateWBRecIdParams.isEmpty() && updatePlanRefundAmtParams.isEmpty() && updatePlanRenoteAmtParams.isEmpty()) {
			result.setLog(ResManager.loadKDString("没有数据需要更新。",
				"GLPayBillRefundRenoteAmtUpgradeService_0", "fi-fr-upgradeservice"));
			result.setSuccess(Boolean.TRUE);
			return result;
		}

		// requiresNew isolates these writes from any caller transaction. All three batches commit
		// together or are rolled back together.
		try (TXHandle txHandle = TX.requiresNew("fi_fr_glrpayplanwriteback_recidrenoteamtrefundamt_updata")) {
			try {
				if (!updateWBRecIdParams.isEmpty()) {
					log.info("开始更新总账付款申请单付款计划反写子分录的收款单ID， 入参updateWBRecIdParams.size = " + updateWBRecIdParams.size());
					DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL1, updateWBRecIdParams);
				}

				if (!updatePlanRenoteAmtParams.isEmpty()) {
					log.info("开始更新总账付款申请单付款计划累计退票金额， 入参updatePlanRenoteAmtParams.size = " + updatePlanRenoteAmtParams.size());
					DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL2, updatePlanRenoteAmtParams);
				}

				if (!updatePlanRefundAmtParams.isEmpty()) {
					log.info("开始更新总账付款申请单付款计划累计退款金额， 入参updatePlanRefundAmtParams.size = " + updatePlanRefundAmtParams.size());
					DB.executeBatch(DBRoute.of("fi"), UPDATA_SQL3, updatePlanRefundAmtParams);
				}

				result.setLog(ResManager.loadKDString("更新总账付款申请单付款计划反写子分录的收款单ID，更新付款计划累计退款金额、累计退票金额成功。",
					"GLPayBillRefundRenoteAmtUpgradeService_1", "fi-fr-upgradeservice"));
				result.setSuccess(Boolean.TRUE);
			} catch (Throwable ex) {
				log.info("更新总账付款申请单付款计划反写子分录的收款单ID，更新付款计划累计退款金额、累计退票金额失败");
				txHandle.markRollback();
				result.setLog(ResManager.loadKDString("更新总账付款申请单付款计划反写子分录的收款单ID，更新付款计划累计退款金额、累计退票金额失败。",
					"GLPayBillRefundRenoteAmtUpgradeService_2", "fi-fr-upgradeservice"));
				result.setSuccess(Boolean.FALSE);
			}
		}

		return result;
	}

	/**
	 * Builds the bill-number filter that the three queries splice in before their closing
	 * parentheses. An empty or null list returns "" and leaves the queries unfiltered.
	 */
	private String getAppendSql(List<String> glrpaybillnoList) {

		if (CollectionUtils.isEmpty(glrpaybillnoList)) {
			return "";
		}

		// 转义单引号，防止单据编号破坏SQL
		List<String> escapedBillnos = new ArrayList<>(glrpaybillnoList.size());
		for (String billno : glrpaybillnoList) {
			escapedBillnos.add(billno == null ? null : billno.replace("'", "''"));
		}
		// Example: ["A", "B'C"] gives " and t_fr_glrpaybill.fbillno in ( 'A','B''C' )". A null
		// element is joined as the text null and becomes 'null'.
		String billnos = String.join("','", escapedBillnos);
		return " and t_fr_glrpaybill.fbillno in ( '" + billnos + "' )";
	}
}
