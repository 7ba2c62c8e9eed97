// Stand-in for the platform's upgrade-step interface, run after an upgrade's SQL scripts.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
