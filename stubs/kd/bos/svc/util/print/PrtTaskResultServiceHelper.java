// Stand-in for the store of print task results: t_svc_printresult and its files in t_svc_printattach.
package kd.bos.svc.util.print;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PrtTaskResultServiceHelper {

    public static PrtTaskResult getPrtResult(String taskId) {
        String extType = DB.query(DBRoute.base, "SELECT fexttype FROM t_svc_printresult WHERE ftaskid = ?",
                new Object[] { taskId }, rs -> rs.next() ? rs.getString(1) : null);
        if (extType == null) {
            return null;
        }
        PrtTaskResult result = new PrtTaskResult(taskId, extType);
        DB.query(DBRoute.base, "SELECT fattachid, ffilename, ffilepath FROM t_svc_printattach WHERE ftaskid = ? ORDER BY fseq",
                new Object[] { taskId }, rs -> {
                    while (rs.next()) {
                        result.getAttach().add(new PrtTaskResult.Attach(rs.getString(1), rs.getString(2), rs.getString(3)));
                    }
                    return null;
                });
        return result;
    }

    public static PrtTaskResult getPrtResult(String taskId, boolean includeFile) {
        return getPrtResult(taskId);
    }

    /**
     * The result holding the file of this attach id (task id + file number) and that file; waits up to the timeout
     * while the task has no result yet. The file is null when the finished task has no such file.
     */
    public static Tuple<PrtTaskResult, PrtTaskResult.Attach> loopGetPrtResult(String attachId, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        String taskId = DB.query(DBRoute.base, "SELECT ftaskid FROM t_svc_printattach WHERE fattachid = ?",
                new Object[] { attachId }, rs -> rs.next() ? rs.getString(1) : null);
        while (taskId == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            taskId = DB.query(DBRoute.base, "SELECT ftaskid FROM t_svc_printattach WHERE fattachid = ?",
                    new Object[] { attachId }, rs -> rs.next() ? rs.getString(1) : null);
        }
        PrtTaskResult result = taskId == null ? null : getPrtResult(taskId);
        PrtTaskResult.Attach attach = result == null ? null
                : result.getAttach().stream().filter(a -> attachId.equals(a.getAttachId())).findFirst().orElse(null);
        return Tuple.create(result, attach);
    }

    /** Adds a file to the task's result (created on first use); the files are numbered after the task id. */
    public static synchronized String addAttach(String taskId, String extType, String fileName, byte[] data) {
        int seq = DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_svc_printattach WHERE ftaskid = ?",
                new Object[] { taskId }, rs -> rs.next() ? rs.getInt(1) : 0) + 1;
        if (seq == 1) {
            DB.execute(DBRoute.base, "INSERT INTO t_svc_printresult (ftaskid, fexttype) VALUES (?, ?)",
                    new Object[] { taskId, extType });
        }
        String attachId = taskId + seq;
        DB.execute(DBRoute.base, "INSERT INTO t_svc_printattach (fattachid, ftaskid, fseq, ffilename, ffilepath) VALUES (?, ?, ?, ?, ?)",
                new Object[] { attachId, taskId, seq, fileName, PrintFileUtil.writeFile(attachId + "_" + fileName, data) });
        return attachId;
    }
}
