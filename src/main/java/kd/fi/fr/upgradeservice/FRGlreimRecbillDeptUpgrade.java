/*
 * Copies each row's fdept value into fuserdept on the same t_fr_glrrecbill row, reading every row
 * on the fi route and writing the updates in batches. Success is reported once every batch has
 * been sent. An exception from the query, an update or the number parsing leaves the method
 * without a result, and batches sent before it are not undone here.
 */
package kd.fi.fr.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 总账收款认领单加字段-用户部门_增量升级(默认将fdept字段赋值给userdept，升级后可把fdept字段隐藏)
 */
public class FRGlreimRecbillDeptUpgrade implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String table = "t_fr_glrrecbill";
        String selectSql = "select fid,fdept from " + table + " where 1=1";
        String updateSql = "update " + table + " set fuserdept=? where fid = ? ";
        String algoKey = "FRGlreimRecbillDeptUpgrade";
        List<Object[]> params = new ArrayList<>(16);
        try (DataSet dataSet = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long fid = row.getLong("fid");
                String fdept = row.getString("fdept");

                // A null or blank fdept becomes 0. Any other text is parsed untrimmed, so "123"
                // gives 123, while text with letters or surrounding spaces throws
                // NumberFormatException.
                long fuserdept = fdept != null && !fdept.trim().equals("") ? Long.parseLong(fdept) : 0L;
                Object[] paramArr = {fuserdept, fid};
                params.add(paramArr);
                // Each full batch of 1000 is sent and the list cleared so memory stays bounded;
                // 2500 rows give batches of 1000 and 1000 here and a final 500 below.
                if (params.size() >= 1000) {
                    DB.executeBatch(DBRoute.of("fi"), updateSql, params);
                    params.clear();
                }
            }
            if (!params.isEmpty()) {
                DB.executeBatch(DBRoute.of("fi"), updateSql, params);
                params.clear();
            }
        }
        result.setLog("app(fr) userdept upgrade succeeded.");
        result.setSuccess(true);
        return result;
    }
}
