// Stand-in for the print service: renders no layout, each task becomes one file made from its template and bills.
package kd.bos.mservice.print;

import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class BosPrintBusinessService {

    /** Prints under the given task id (a new one when blank) and returns the task id. */
    public String doPrint(String taskId, PrintParam param) {
        if (taskId == null || taskId.trim().isEmpty()) {
            taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        }
        String ext = "xls".equals(param.getExpType()) ? "xls" : "pdf";
        // no print language given: the documents are rendered in the request's language
        String lang = param.getPrintLang() == null ? String.valueOf(RequestContext.get().getLang()) : param.getPrintLang();
        for (PrintTask task : param.getTaskList()) {
            String text = "form " + task.getFormId() + ", template " + task.getTplId() + ", bills " + task.getPkIds()
                    + ", lang " + lang;
            PrtTaskResultServiceHelper.addAttach(taskId, param.getExpType(), task.getFormId() + "_" + task.getTplId() + "." + ext,
                    text.getBytes(StandardCharsets.UTF_8));
        }
        if (PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode().equals(param.getExpType())) {
            // the client preview dialog pages through the task's files by their number
            AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion").put(taskId + "_imagenum",
                    String.valueOf(PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().size()));
        }
        return taskId;
    }
}
