// Stand-in for the platform's background print task: prints the jobs of its parameters through the print service.
package kd.bos.mvc.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintWork;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;

public class PrintTask extends AbstractTask {

    /** Feeds back the print task id, prints, then feeds back success; a failing print feeds back its error and fails the task. */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        String printTaskId = (String) params.get("printTaskId");
        data.put("taskId", printTaskId);
        data.put("nlocalpreview", params.get("nlocalpreview"));
        feedbackCustomdata(data);
        List<kd.bos.print.api.PrintTask> taskList = new ArrayList<>();
        for (String key : new String[] { "newPrintJobs", "oldPrintJobs" }) {
            Object jobs = params.get(key);
            if (jobs != null) {
                for (PrintJob job : JSON.parseArray(jobs.toString(), PrintJob.class)) {
                    taskList.add(task(job.getBillIds(), job.getFormId(), job.getPageId(), String.valueOf(job.getTemplateId()), "billForm"));
                }
            }
        }
        if (taskList.isEmpty()) {
            Object tplId = params.get("newDefaultTplId") != null ? params.get("newDefaultTplId") : params.get("oldDefaultTplId");
            Object pkIds = params.get("pkids");
            taskList.add(task(pkIds == null ? new ArrayList<>() : JSON.parseArray(pkIds.toString(), Object.class),
                    (String) params.get("formid"), (String) params.get("pageid"), String.valueOf(tplId),
                    (String) params.get("printdataprovidertype")));
        }
        PrintParam printParam = new PrintParam();
        printParam.setPageId((String) params.get("pageid"));
        printParam.setPrintLang((String) params.get("lang"));
        Object expType = params.get("expType");
        printParam.setExpType(expType == null ? PrintWork.EXP_TYPE.EXP_PDF.getCode() : PrintWork.EXP_TYPE.valueOf(expType.toString()).getCode());
        printParam.setTaskList(taskList);
        printParam.setBillFormId((String) params.get("formid"));
        printParam.setExtParam((Map<String, Object>) params.get("extParam"));
        try {
            ServiceFactory.getService(BosPrintBusinessService.class).doPrint(printTaskId, printParam);
        } catch (RuntimeException e) {
            data.put("success", "false");
            data.put("error", e.getMessage());
            feedbackCustomdata(data);
            throw e;
        }
        data.put("success", "true");
        feedbackCustomdata(data);
    }

    private static kd.bos.print.api.PrintTask task(List<Object> pkIds, String formId, String pageId, String tplId, String printType) {
        kd.bos.print.api.PrintTask task = new kd.bos.print.api.PrintTask();
        task.setPkIds(pkIds);
        task.setFormId(formId);
        task.setPageId(pageId);
        task.setTplId(tplId);
        task.setPrintType(printType);
        return task;
    }
}
