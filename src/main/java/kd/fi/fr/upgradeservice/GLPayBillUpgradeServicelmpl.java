/*
 * Fills in a payment status for pay-plan entries whose status is blank, then for their pay-bill
 * headers. One query reads the blank entries, and a grouped copy of the same rows sums pay, locked
 * and settled amounts per header fid. Entry statuses are chosen row by row from the settled,
 * locked and unlocked amounts and written first; if the last entry batch fails, the method returns
 * a failed result at once. Header statuses are then derived from the sums.
 */
package kd.fi.fr.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillUpgradeServicelmpl implements IUpgradeService {

	/**
	 * A single space marks an entry whose status was never set; only these entries are read, so
	 * entries that already have a status keep it.
	 */
	private static final String QUERY_SQL0 = "select fentryid,fid,fplanbillstatus,fpayamount,flockedamt,funlockamt,fsettledamt,"
			+ "funsettleamt from t_fr_glrpayplan where fplanbillstatus = ' '";
	
	//更新付款申请单付款状态的值
	private static final String UPDATA_0 = "update t_fr_glrpayplan set fplanbillstatus = ? where fentryid = ?";
	private static final String UPDATA_1 = "update t_fr_glrpaybill set fbillstatus = ? where  fid = ?";
	
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		String algoKey = "GLPayBillUpgradeServicelmpl";
		// The header sums come from a copy of the same blank-status query, so each header's totals
		// cover only its blank-status entries.
		try (DataSet planData =DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), QUERY_SQL0);
			DataSet summaryData = planData.copy().groupBy(new String[] { "fid" }).sum("fpayamount", "sumpayamount")
				.sum("flockedamt", "sumlockedamt").sum("fsettledamt", "sumsettledamt").finish();){
			if (planData.hasNext()) {
				List<Object[]> params = new ArrayList<>(16);
				for (Row r : planData) {
					//默认未支付
					Object[] paramArr = { BillStatusEnum.NOPAY_STATUS.getType(), r.getLong("fentryid") };
					BigDecimal payAmount = r.getBigDecimal("fpayamount");
					BigDecimal lockedAmt = r.getBigDecimal("flockedamt");
					BigDecimal unlockAmt = r.getBigDecimal("funlockamt");
					BigDecimal settledAmt = r.getBigDecimal("fsettledamt");
					// The checks run in order and the first match wins. Example: pay 100, settled
					// 0, locked 100, unlocked 0 fails both paid checks, and locked <= pay with
					// unlocked != pay gives waiting to pay; with locked 0 and unlocked 100 it
					// falls through to not paid. Pay 0 with settled 0 counts as paid.
					if(settledAmt.compareTo(payAmount)==0) {
						//已支付
						paramArr[0]=BillStatusEnum.PAYED_STATUS.getType(); 
					}else if(settledAmt.compareTo(payAmount)<0&&settledAmt.compareTo(BigDecimal.ZERO)>0) {
						//部分支付
						paramArr[0]=BillStatusEnum.PARTPAY_STATUS.getType(); 
					}else if(lockedAmt.compareTo(payAmount)<=0&&unlockAmt.compareTo(payAmount)!=0) {
						//待支付,总账锁定金额小于等于行上待付金额，&&总账解锁金额不等于行上待付金额
						paramArr[0]=BillStatusEnum.WAITPAY_STATUS.getType(); 
					}else if(unlockAmt.compareTo(payAmount)==0){
						//未支付
						paramArr[0]=BillStatusEnum.NOPAY_STATUS.getType(); 
					}
					
					params.add(paramArr);
					// Full batches of 1000 are sent here as they fill, outside the transaction
					// below; only the remainder goes through it.
					if (params.size() == 1000) {
						DB.executeBatch(DBRoute.of("fi"), UPDATA_0, params);
						params.clear();
					}
				}
				TXHandle txHandle = TX.requiresNew("fi_fr_paybill_update");
				try {
					if (!params.isEmpty()) {
						DB.executeBatch(DBRoute.of("fi"), UPDATA_0, params);
					}
				} catch (Throwable th) {
					txHandle.markRollback();
					// The headers are left alone too, so a rerun finds the same blank entries.
					result.setErrorInfo(th.getMessage());
					result.setLog(ResManager.loadKDString("总账付款申请单的付款状态更新失败。", "CreditFilesAndLogUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
					result.setSuccess(false);
					return result;
				} finally {
					if (txHandle != null) {
						txHandle.close();
					}
				}
			}
			if (summaryData.hasNext()) {
				List<Object[]> param = new ArrayList<>(16);
				for (Row r : summaryData) {
				     BigDecimal settledAmtSum = r.getBigDecimal("sumsettledamt");//已支付金额汇总
				     BigDecimal lockedAmtSum = r.getBigDecimal("sumlockedamt");//总账锁定金额汇总
				     BigDecimal totalAmountLoc = r.getBigDecimal("sumpayamount");//申请单头单据总金额
				     
				     // The single space is a placeholder meaning no rule matched, and such headers
				     // are not written.
				     Object[] paramArr = {" ", r.getLong("fid")};
				     // Example: entries paying 60 and 40, settled 60 and 0, sum to settled 60 of
				     // 100; this fails waiting to pay because settled is not 0, and is partly
				     // paid.
				     if(lockedAmtSum.compareTo(totalAmountLoc)<=0&&settledAmtSum.compareTo(BigDecimal.ZERO)==0&&lockedAmtSum.compareTo(BigDecimal.ZERO)>0) {
				    	 //待支付：总账锁定汇总<=行上待付总金额&&已支付汇总=0&&总账锁定汇总>0
				    	 paramArr[0] = BillStatusEnum.WAITPAY_STATUS.getType();
				     }else if(settledAmtSum.compareTo(totalAmountLoc)<0&&settledAmtSum.compareTo(BigDecimal.ZERO)>0) {
				    	 //部分支付：已支付汇总<申请单头单据总金额&&已支付汇总>0
				    	 paramArr[0] = BillStatusEnum.PARTPAY_STATUS.getType();
				     }else if(settledAmtSum.compareTo(totalAmountLoc)==0) {
				    	 //已支付：已支付汇总=申请单头单据总金额
				    	 paramArr[0] = BillStatusEnum.PAYED_STATUS.getType();
				     }
				     if(paramArr[0] != " ") {
				    	 param.add(paramArr);
				     }
				     if (param.size() == 1000) {
							DB.executeBatch(DBRoute.of("fi"), UPDATA_1, param);
							param.clear();
				     }
				}
				
				// The remaining header updates run in their own new transaction, whose outcome
				// sets the final result.
				try(TXHandle txHandle = TX.requiresNew("fi_fr_paybill_update")) {
					try {
						if (!param.isEmpty()) {
							DB.executeBatch(DBRoute.of("fi"), UPDATA_1, param);
						}
						result.setLog(ResManager.loadKDString("总账付款申请单的付款状态已成功更新。", "CreditFilesAndLogUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
						result.setSuccess(true);
					}catch(Throwable th) {
						txHandle.markRollback();
						result.setErrorInfo(th.getMessage());
						result.setLog(ResManager.loadKDString("总账付款申请单的付款状态更新失败。", "CreditFilesAndLogUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
						result.setSuccess(false);
					}
				}
			} else {
				// Reached when the grouped copy has no rows, as when no entry has a blank status.
				result.setLog(ResManager.loadKDString("总账付款申请单的付款状态无需更新。", "CreditFilesAndLogUpgradeService_0", "fi-fr-upgradeservice", new Object[0]));
				result.setSuccess(true);
			}
		}
		return result;
	}
}
