/*
 * Gives each t_fr_manual_tplgroup row with an empty fnumber a new code, his-msdjlb- plus eight
 * random letters or digits, and rebuilds that row's flongnumber from its ancestors' codes. Rows
 * are read into arrays of fnumber, flongnumber, fid and fparentid. New codes are generated into a
 * set, cleared of clashes with existing codes and assigned in order, and long numbers are then
 * built by following fparentid links. Only newly coded rows are updated, in batches of up to 1000,
 * each in its own transaction.
 */
package kd.fi.fr.upgradeservice;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 手工模版分组 模板单据类别修改历史数据
 */
public class GLManualTplGroupUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(GLManualTplGroupUpgradeServiceImpl.class);

    /**
     * Shared by all instances and set once in the static block, falling back to a default
     * SecureRandom when NativePRNGNonBlocking is unavailable.
     */
    private static Random rand;
    private static final String NUMBER_PREFIX = "his-msdjlb-";
    private static final String SELECT_SQL = "select fid, fnumber, fname, flongnumber, fparentid from t_fr_manual_tplgroup";
    private static final String UPDATE_SQL = "update t_fr_manual_tplgroup set fnumber = ?, flongnumber = ? where fid = ?";


    static {
        try {
            rand = SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            rand = new SecureRandom();
        }
    }

    public GLManualTplGroupUpgradeServiceImpl() throws NoSuchAlgorithmException {
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String algoKey = "GLManualTplGroupUpgradeServiceImpl";

        //判断表是否存在
        boolean tableExists = DB.exitsTable(DBRoute.of("fi"), "t_fr_manual_tplgroup");
        if (tableExists) {
            List<Object[]> resultList = new ArrayList<>();
            //查询模板分组主表数据
            try (DataSet dataSet = DB.queryDataSet(algoKey + "_1", DBRoute.of("fi"), SELECT_SQL)) {

                for (Row row : dataSet
                ) {
                    // Element order matters because later steps address the elements by index, and
                    // the first three match the UPDATE_SQL placeholders.
                    Object[] paramArr = new Object[]{row.getString("fnumber"), row.getString("flongnumber"), row.getLong("fid"),
                            row.getLong("fparentid")};
                    resultList.add(paramArr);
                }
            }

            if (!resultList.isEmpty()) {
                //筛选不为空的模板单据类别编码的数据
                List<Object[]> list = resultList.stream().filter(object -> {
                    return !ObjectUtils.isEmpty(object[0]);
                }).collect(Collectors.toList());
                //筛选为空的模板单据类别编码的数据
                int nullNum = resultList.size() - list.size();

                // nullNum cannot be negative, so this branch means every row already has a code.
                if (nullNum <= 0) {
                    //提示没有需要更新的数据
                    log.info("模式单据类别编码没有数据需要更新。");
                    result.setLog(ResManager.loadKDString("模式单据类别编码没有数据需要更新。", "GLManualTplGroupUpgradeService_0", "fi-fr-upgradeservice", new Object[0]));
                    result.setSuccess(true);
                    return result;
                }

                //生成指定数量的编码
                Set<String> numbers = getNumbers(new HashSet<>(nullNum), nullNum, nullNum);
                //校验生成的编码集合中是否与传入编码相同，若相同，则需要从集合去出该编码并重新生成编码补齐集合
                checkNumbers(list, numbers);
                //处理后的集合不为空，将集合中的数据添加到模式单据类别编码为空的数据中
                if (numbers.size() > 0) {
                    ArrayList<String> numberList = new ArrayList<>(numbers);
                    // The filter keeps references to the same arrays held in resultList. Writing a
                    // code into index 0 therefore also changes resultList, which setLongNumbers
                    // relies on.
                    List<Object[]> noNumberList = resultList.stream().filter(object -> {
                        return ObjectUtils.isEmpty(object[0]);
                    }).collect(Collectors.toList());

                    //给模式单据类别编码赋值
                    for (int i = 0; i < noNumberList.size(); i++) {
                        Object[] objects = noNumberList.get(i);
                        objects[0] = numberList.get(i);
                    }

                    //设置长编码
                    setLongNumbers(resultList, noNumberList);

                    //参数赋值
                    List<Object[]> updateParams = setUpdateParam(noNumberList);

                    //数据分批
                    List<Object[]> updateParams1k = new ArrayList<Object[]>();
                    // Each full batch is sent before the next row is added, so 2300 rows give
                    // batches of 1000 and 1000 inside the loop and 300 after it.
                    for (int i = 0; i < updateParams.size(); i++) {
                        if (updateParams1k.size() >= 1000) {
                            //数据库执行
                            doUpdate(updateParams1k, result);
                            // A batch that failed is still in the list. Stop with the failure
                            // rather than sending it again with every later row.
                            if (!updateParams1k.isEmpty()) {
                                return result;
                            }
                        }
                        //添加数据
                        updateParams1k.add(updateParams.get(i));
                    }
                    //数据库执行剩余数据
                    if (updateParams1k.size() > 0) {
                        doUpdate(updateParams1k, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends one batch in a new transaction. On success the list is cleared, which the caller
     * treats as its success signal. On any Throwable, the transaction is marked for rollback, the
     * list is kept and the result is set to failed. The result's log and flag describe the last
     * batch sent.
     */
    private void doUpdate(List<Object[]> updateParams1k, UpgradeResult result) {
        try (TXHandle h = TX.requiresNew("fi_fr_manual_tplgroup_number_update")) {
            try {
                log.info("开始更新模式单据类别编码。");
                DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, updateParams1k);
                result.setLog(ResManager.loadKDString("更新模式单据类别编码成功。", "GLManualTplGroupUpgradeService_1", "fi-fr-upgradeservice", new Object[0]));
                result.setSuccess(true);
                updateParams1k.clear();
            } catch (Throwable e) {
                log.info("更新模式单据类别编码失败。");
                h.markRollback();
                result.setLog(ResManager.loadKDString("更新模式单据类别编码失败。", "GLManualTplGroupUpgradeService_2", "fi-fr-upgradeservice", new Object[0]));
                result.setSuccess(false);
            }
        }
    }

    private List<Object[]> setUpdateParam(List<Object[]> noNumberList) {
        List<Object[]> updateParams = new ArrayList<>(noNumberList.size());

        for (Object[] objects : noNumberList) {
            // 取编码、长编码、id 作为更新参数
            Object[] updateParam = new Object[objects.length - 1];
            // Copies fnumber, flongnumber and fid and drops fparentid, giving 3-element arrays
            // from the 4-element rows.
            System.arraycopy(objects, 0, updateParam, 0, 3);
            updateParams.add(updateParam);
        }

        return updateParams;
    }

    /**
     * Indexes, by fid as a string, only the rows that some row names as its parent. Each newly
     * coded row's flongnumber is then built by walking up through that index, and parents that
     * just received a code contribute the new one.
     */
    private void setLongNumbers(List<Object[]> resultList, List<Object[]> noNumberList) {
        Map<String, Object[]> map = new HashMap<String, Object[]>();
        Set<Object> parentIds = resultList.stream().map((object) -> {
            return object[3];
        }).collect(Collectors.toSet());

        for (Object[] objects : resultList) {
            if (parentIds.contains(objects[2])) {
                map.put(objects[2].toString(), objects);
            }
        }

        for (Object[] objects : noNumberList) {
            String longNumber = getParentNumber(map, objects, objects[0].toString());
            objects[1] = longNumber;
        }

    }

    /**
     * Prepends the parent's fnumber and a dot, then recurses from the parent until a row has an
     * empty fparentid or a parent id missing from the map. For example, a child coded
     * his-msdjlb-AB12CD34 under 0102, which sits under 01 whose parent has no row, gives
     * 01.0102.his-msdjlb-AB12CD34.
     */
    private String getParentNumber(Map<String, Object[]> map, Object[] objects, String longNumber) {
        if (!ObjectUtils.isEmpty(objects[3])) {
            String parentId = objects[3].toString();
            Object[] parent = map.get(parentId);
            if (!ObjectUtils.isEmpty(parent)) {
                longNumber = getParentNumber(map, parent, parent[0].toString() + "." + longNumber);
            }
        }

        return longNumber;
    }

    /**
     * 生成指定数量的编号
     */
    private Set<String> getNumbers(Set<String> set, int num, int n) {
        for (int i = 0; i < num; ++i) {
            set.add(this.getNumber());
        }

        if (set.size() < n) {
            this.getNumbers(set, num - set.size(), n);
        }

        return set;
    }

    /**
     * Removes each generated code that equals an existing fnumber. If any were removed, it draws
     * that many replacements and checks again, repeating until a pass removes nothing.
     */
    private void checkNumbers(List<Object[]> list, Set<String> set) {
        int i = 0;

        for (Object[] objects : list) {
            String fnumber = objects[0].toString();
            if (set.remove(fnumber)) {
                ++i;
            }
        }

        if (i > 0) {
            this.getNumbers(set, i, set.size());
            this.checkNumbers(list, set);
        }

    }

    private String getNumber() {
        return NUMBER_PREFIX + randomStr();
    }

    private String randomStr() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(8);

        for (int i = 0; i < 8; ++i) {
            // nextFloat lies in [0,1), so the index is 0 to 35; a draw of 0.5 gives 18, which
            // selects 'S'.
            int index = (int) (characters.length() * rand.nextFloat());
            sb.append(characters.charAt(index));
        }

        return sb.toString();
    }
}
