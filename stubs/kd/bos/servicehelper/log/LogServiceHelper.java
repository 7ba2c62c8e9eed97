// Stand-in for the platform's operation log service: an entry is a row of t_log_appoperation.
package kd.bos.servicehelper.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {

	public static void addLog(OpLogAppInfo info) {
		DB.execute(DBRoute.log, "insert into t_log_appoperation (fid,fuserid,forgid,fbizappid,fbizobjid,fopkey,fopname,fkeyword,"
				+ "fopdescription,fstatus,fclientip,fclienttype,foptime) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { DB.genLongId("t_log_appoperation"), info.getUserID(), info.getOrgID(), info.getBizAppID(),
						info.getBizObjID(), info.getOpKey(), info.getOpName(), info.getKeyWord(), info.getOpDescription(),
						info.getStatus(), info.getClientIP(), info.getClientType(), info.getOpTime() });
	}
}
