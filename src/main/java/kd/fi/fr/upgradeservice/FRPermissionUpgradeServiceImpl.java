/*
 * Extends the permission setup of four bill forms in the fr app. For each form, the method passes
 * the query permission item id, the same form number and fr app id in both argument pairs, and a
 * list of permission item ids to addPermItemsByExistPermItem. The forms are handled in a fixed
 * order. The first exception stops the remaining forms and becomes a failed result carrying its
 * message, and forms already handled are not rolled back here.
 */
package kd.fi.fr.upgradeservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fr.enums.PermissionItemEnum;

/**
 * App权限升级接口类
 */
public class FRPermissionUpgradeServiceImpl implements IUpgradeService {
    private static final String FR = "fr";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        try {

            // The app id for "fr" is read once and reused for all four calls; if getAppInfo
            // returns null, the NullPointerException from getId is caught below like any other
            // Exception.
            AppInfo appInfo = AppMetadataCache.getAppInfo(FR);
            String id = appInfo.getId();
            PermissionUpgradeServiceImpl permissionUpService = new PermissionUpgradeServiceImpl();

            //[ssc_tallyapplybill][R_0]待处理参数
            List<String> tallyPermItems = getPermItemsForTallyBill();
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                    "ssc_tallyapplybill", id,
                    "ssc_tallyapplybill", id,
                    tallyPermItems);

            //[fr_manualtallybill][R_0]待处理参数
            List<String> commonPermItems = getPermItemsForCommonBill();
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                    "fr_manualtallybill", id,
                    "fr_manualtallybill", id,
                    commonPermItems);

            //批量升级[fr_glreim_paybill][R_0]
            List<String> payPermItems = getPermItemsForPayBill();
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                    "fr_glreim_paybill", id,
                    "fr_glreim_paybill", id,
                    payPermItems);

            // The receipt bill reuses the manual tally bill list, so both forms get the same eight
            // items.
            List<String> recPermItems = getPermItemsForRecBill();
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                    "fr_glreim_recbill", id,
                    "fr_glreim_recbill", id,
                    recPermItems);
        } catch (Exception e) {
            // The message goes both into the error info and into the log text. Returning here
            // keeps the success log and flag from being set.
            result.setErrorInfo(e.getMessage());
            result.setLog("app(fr) permissions upgrade failed. detailed information: " + e.getMessage());
            result.setSuccess(false);
            return result;
        }
        result.setLog("app(fr) permissions upgrade succeeded.");
        result.setSuccess(true);
        return result;
    }

    /**
     * [ssc_tallyapplybill][R_0]待处理的权限项
     */
    private List<String> getPermItemsForTallyBill() {
        // Nine item ids: the common bill list plus WRITEOFF.
        return Arrays.asList(PermissionItemEnum.COPY.getId(),
                PermissionItemEnum.WRITEOFF.getId(),
                PermissionItemEnum.IMPORT.getId(),
                PermissionItemEnum.EXPORT.getId(),
                PermissionItemEnum.DISCARD.getId(),
                PermissionItemEnum.IMAGEVIEW.getId(),
                PermissionItemEnum.WORKFLOWVIEW.getId(),
                PermissionItemEnum.TRACKUP.getId(),
                PermissionItemEnum.TRACKDOWN.getId());
    }

    /**
     * [fr_manualtallybill][R_0]待处理的权限项
     */
    private List<String> getPermItemsForCommonBill() {
        // Eight item ids, also used for fr_glreim_recbill.
        return Arrays.asList(PermissionItemEnum.COPY.getId(),
                PermissionItemEnum.IMPORT.getId(),
                PermissionItemEnum.EXPORT.getId(),
                PermissionItemEnum.DISCARD.getId(),
                PermissionItemEnum.IMAGEVIEW.getId(),
                PermissionItemEnum.WORKFLOWVIEW.getId(),
                PermissionItemEnum.TRACKUP.getId(),
                PermissionItemEnum.TRACKDOWN.getId());
    }

    /**
     * 付款报销单[fr_glreim_paybill][R_0]待处理的权限项
     */
    private List<String> getPermItemsForPayBill() {
        // Eight item ids; unlike the common list, this one has PUSH and no COPY.
        return Arrays.asList(
                PermissionItemEnum.IMPORT.getId(),
                PermissionItemEnum.EXPORT.getId(),
                PermissionItemEnum.DISCARD.getId(),
                PermissionItemEnum.IMAGEVIEW.getId(),
                PermissionItemEnum.WORKFLOWVIEW.getId(),
                PermissionItemEnum.TRACKUP.getId(),
                PermissionItemEnum.TRACKDOWN.getId(),
                PermissionItemEnum.PUSH.getId());
    }

    /**
     * 收款报销单[fr_glreim_recbill][R_0]待处理的权限项
     */
    private List<String> getPermItemsForRecBill() {
        return getPermItemsForCommonBill();
    }
}
