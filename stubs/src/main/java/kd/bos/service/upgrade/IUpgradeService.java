package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's upgrade service interface: the upgrade framework creates each
 * implementation and calls it before the version's SQL scripts run.
 */
public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
