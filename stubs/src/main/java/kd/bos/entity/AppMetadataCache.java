package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's app metadata: looks the app up by number in t_stub_app.
 */
public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** null when no app has that number. */
    public static AppInfo getAppInfo(String appNumber) {
        try (DataSet dataSet = DB.queryDataSet("AppMetadataCache.getAppInfo", DBRoute.of("sys"),
                "select fid from t_stub_app where fnumber = ?", appNumber)) {
            return dataSet.hasNext() ? new AppInfo(dataSet.next().getString("fid")) : null;
        }
    }
}
