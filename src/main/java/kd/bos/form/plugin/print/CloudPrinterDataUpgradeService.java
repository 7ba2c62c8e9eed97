/*
 * Upgrade step that copies each cloud printer's zh_CN name from the multilingual table
 * t_bas_cloudprinter_l into the fname column of t_bas_cloudprinter, matched by fid. The upgrade
 * hook reports the outcome in an UpgradeResult; any exception is logged and turned into a failed
 * result instead of propagating.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class CloudPrinterDataUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(CloudPrinterDataUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // The result level is warning whether the upgrade succeeds or fails.
        result.setEl("warning");

        try {
            result.setLog(
                    ResManager.loadKDString("脚本升级开始执行云打印机历史数据多语言字段数据修复升级。", "CloudPrinterDataUpgradeService_0",
                            "bos-noteprint", new Object[0]));
            boolean upgradeResult = upgradeHistoryData();
            result.setSuccess(upgradeResult);
        }
        catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("脚本升级开始执行云打印机历史数据多语言字段数据修复升级出现异常。", "CloudPrinterDataUpgradeService_1",
                    "bos-noteprint", new Object[0]);
            logger.error(errorInfo,e);
        }
        return result;
    }

    private boolean upgradeHistoryData(){

        // Only zh_CN rows are read; printers without such a row keep their current name.
        String selectSql = "select fid,fname from t_bas_cloudprinter_l where flocaleid ='zh_CN'";
        String updateSql = "update t_bas_cloudprinter set fname=? where fid=?";

        try (DataSet dataSet = DB.queryDataSet(CloudPrinterDataUpgradeService.class.getName(), DBRoute.base, selectSql)) {

            if(!dataSet.isEmpty()){
                List<Object[]> params = new ArrayList<>(10);
                while(dataSet.hasNext()){
                    Row row = dataSet.next();
                    // Parameters follow the placeholder order of updateSql: column 1 (fname)
                    // first, column 0 (fid) second.
                    Object[] param = new Object[2];
                    param[0] = row.getString(1);
                    param[1] = row.getLong(0);
                    params.add(param);
                }
                // All updates run as one batch; with no zh_CN rows no update is issued and the
                // method still returns true.
                DB.executeBatch(DBRoute.base, updateSql, params);
            }
            return true;
        }

    }


}
