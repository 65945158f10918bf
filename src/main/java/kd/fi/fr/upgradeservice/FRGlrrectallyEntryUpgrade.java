/*
 * Replaces empty-string values of FTBIZTYPEDETAIL in T_FR_GLRRECTALLYENTRY with '0'. This happens
 * only when the entity metadata of fr_glreim_paybill gives tallydetails.bizdetailtype a type other
 * than Long. The update runs in its own new transaction, and its outcome becomes the result's
 * success flag.
 */
package kd.fi.fr.upgradeservice;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账付款申请单记账明细业务细类历史数据升级(空值改为'0')
 */
public class FRGlrrectallyEntryUpgrade implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FRGlrrectallyEntryUpgrade.class);
    private static final String SELECT_SQL1 = "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'T_FR_GLRRECTALLYENTRY'";
    private static final String UPDATE_SQL1 = "update T_FR_GLRRECTALLYENTRY set FTBIZTYPEDETAIL = '0' where FTBIZTYPEDETAIL = ''";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String algoKey = "FRGlrrectallyEntryUpgrade";

        //判断字段类型是否为字符类型
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey + ".one", "fr_glreim_paybill",
                "tallydetails.bizdetailtype", new QFilter[] {}, null, 1);
        // Only the row metadata of this one-row query is used; the row itself is never read.
        RowMeta rowMeta = dataSet.getRowMeta();
        String type = rowMeta.getDataType(0).getName();
        dataSet.close();
        //不为Long类型时，修改数据
        if (!"Long".equals(type)) {

            try (TXHandle h = TX.requiresNew("fi_fr_glreim_paybill_updata")) {
                try {
                    log.info("总账付款申请单修改历史数据");
                    // Success follows the boolean returned by DB.execute.
                    result.setSuccess(DB.execute(DBRoute.of("fi"), UPDATE_SQL1));
                } catch (Throwable e) {
                    log.info("总账付款申请单修改历史数据失败");
                    h.markRollback();
                    result.setSuccess(false);
                }
            }
        }
        // When the type is Long, no update runs and success is never set on the result.
        return result;
    }
}
