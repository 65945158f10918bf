/*
 * Adds a "usedap" flag to the JSON system parameter stored under a fixed id in t_bas_sysparameter,
 * and does so only once. Nothing is written if the key is already there or the parameter row is
 * absent. The flag is false when t_fr_manutalbill on the fi route holds any row and true when that
 * table is empty. The whole JSON is written back, and the result always reports success.
 */
package kd.fi.fr.upgradeservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FRParamUpgradeServiceImpl implements IUpgradeService {
    String algoKey = this.getClass() + ".beforeExecuteSqlWithResult()";
    String CHECK_FR_HAS_DATA_SQL = "SELECT 1 FROM t_fr_manutalbill ";
    String CHECK_FR_PARAM_HAS_USEDAP = " select fdata  from t_bas_sysparameter WHERE fid = '1RUKCGD+P1PL' ";
    String UPDATE_FR_PARAM_HAS_USEDAP = " UPDATE t_bas_sysparameter SET fdata=? WHERE fid = '1RUKCGD+P1PL' ";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        boolean usedapHasUpgrade = false;
        JSONObject jsonObject = null;  //fr记账本参数
        try (DataSet paramDataSet = DB.queryDataSet(algoKey + "_0", DBRoute.of("sys"), CHECK_FR_PARAM_HAS_USEDAP)) {
            if (paramDataSet.hasNext()) {
                Row row = paramDataSet.next();
                String fdata = row.getString("fdata");
                jsonObject = JSONObject.parseObject(fdata);
                // Only the presence of the key counts, so an existing usedap of either value is
                // kept.
                usedapHasUpgrade = jsonObject.containsKey("usedap");
            }
        }

        if (!usedapHasUpgrade && jsonObject != null) {
            try (DataSet dataSet = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), CHECK_FR_HAS_DATA_SQL)) {
                // One row is enough: a single manual bill gives usedap false, and an empty table
                // gives true.
                if (dataSet.hasNext()) {
                    jsonObject.put("usedap", false);
                } else {
                    jsonObject.put("usedap", true);
                }
            }
            DB.execute(DBRoute.of("sys"), UPDATE_FR_PARAM_HAS_USEDAP, new Object[]{jsonObject.toJSONString()});
        }

        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        return upgradeResult;
    }
}
