package kd.bos.ext.permission.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's permission upgrade service, on the role-permission table
 * t_stub_rolepermitem.
 */
public class PermissionUpgradeServiceImpl {
    private static final String ADD_SQL = "insert into t_stub_rolepermitem (froleid, fappid, fentityid, fpermitemid) "
            + "select distinct r.froleid, cast(? as varchar), cast(? as varchar), cast(? as varchar) from t_stub_rolepermitem r "
            + "where r.fappid = ? and r.fentityid = ? and r.fpermitemid = ? and not exists (select 1 from t_stub_rolepermitem x "
            + "where x.froleid = r.froleid and x.fappid = ? and x.fentityid = ? and x.fpermitemid = ?)";

    /** Every role that holds existItem on the source app's entity gets each of items on the target's. */
    public void addPermItemsByExistPermItem(String existItem, String srcEntity, String srcAppId,
                                            String targetEntity, String targetAppId, List<String> items) {
        List<Object[]> params = new ArrayList<>(items.size());
        for (String item : items) {
            params.add(new Object[]{targetAppId, targetEntity, item, srcAppId, srcEntity, existItem,
                    targetAppId, targetEntity, item});
        }
        DB.executeBatch(DBRoute.of("sys"), ADD_SQL, params);
    }
}
