// Stand-in for the cloud print job service: a job sent to a printer is a row of t_svc_printjob.
package kd.bos.servicehelper.print;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.QueryServiceHelper;

public class NotePrintService {
    private static final String INSERT = "INSERT INTO t_svc_printjob (fid, fprinterid, fname, ffilepath) VALUES (?, ?, ?, ?)";

    /** Sends a printed file to the printer; false when the printer does not exist. */
    public boolean createPrintJob(String jobId, String attachId, String filePath, LocaleString fileName, Object printer) {
        Long printerId = printer == null ? null : Long.valueOf(printer.toString());
        if (!printerExists(printerId)) {
            return false;
        }
        DB.execute(DBRoute.base, INSERT,
                new Object[] { DB.genLongId("t_svc_printjob"), printerId, fileName.getLocaleValue(), filePath });
        return true;
    }

    /** Sends old-template jobs, each to its own printer; false at the first printer that does not exist. */
    public boolean createPrintJob(String taskId, List<PrintJob> jobs) {
        for (PrintJob job : jobs) {
            Long printerId = job.getPrinterId() == null ? null : Long.valueOf(job.getPrinterId().toString());
            if (!printerExists(printerId)) {
                return false;
            }
            DB.execute(DBRoute.base, INSERT, new Object[] { DB.genLongId("t_svc_printjob"), printerId,
                    "template " + job.getTemplateId() + ", bills " + job.getBillIds(), null });
        }
        return true;
    }

    private static boolean printerExists(Long printerId) {
        return printerId != null && QueryServiceHelper.exists("bos_cloudprintmanage",
                new QFilter[] { new QFilter("id", "=", printerId) });
    }
}
