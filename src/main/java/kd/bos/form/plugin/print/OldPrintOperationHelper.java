/*
 * Prints bills with old templates. printOldTpl turns the operate parameters into print jobs: the
 * caller's own jobs, or else one job for the default template. doPrint converts each job to a
 * PrintTask marked oldTpl and sends them all to BosPrintBusinessService under the given print task
 * id. When there is nothing to print, the task id comes back unchanged and no service call is
 * made. createDataProvider supplies a provider bound to the entity type.
 */
package kd.bos.form.plugin.print;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.service.ServiceFactory;

/**
 * 旧模板（A）打印：printNewTpl 的对应方法，结果与新模板一样存放在同一个打印任务id下
 */
public class OldPrintOperationHelper {

    /**
     * 打印旧模板。无打印作业时按默认模板打印 pkIds（报表、动态表单、查询列表允许无 pkIds）；
     * 没有可打印的内容时直接返回任务id
     */
    public static String printOldTpl(PrintOperationHelper.PrintOperateParam param) {
        // Jobs passed by the caller take precedence even when the list is empty; jobs then stays
        // empty and the task id is returned below.
        List<PrintJob> jobs = new ArrayList<>(10);
        if (param.getPrintJobs() != null) {
            jobs.addAll(param.getPrintJobs());
        } else if (StringUtils.isNotBlank(param.getDefaultTplId())) {
            // Without selected pks, only report, dynamic form and query list prints go ahead; a
            // bill print with no pkIds returns the task id untouched.
            if (param.getPkIds().isEmpty() && !"report".equals(param.getPrintType())
                && !"dynamic".equals(param.getPrintType()) && !"querylist".equals(param.getPrintType())) {
                return param.getPrintTaskId();
            }
            // A single job covers every selected pk, so bills 1 and 2 both print with the same
            // default template.
            PrintJob job = new PrintJob(param.getPageId(), param.getFormId());
            job.setBillIds(param.getPkIds());
            job.setTemplateId(param.getDefaultTplId());
            jobs.add(job);
        }
        // Reached with no jobs when neither print jobs nor a non-blank default template id was
        // supplied.
        if (jobs.isEmpty()) {
            return param.getPrintTaskId();
        }
        // PDF is used when no export type is set.
        String expType = param.getExpType() == null ? "pdf" : param.getExpType().getCode();
        return doPrint(param.getPrintTaskId(), expType, jobs, param.getExtParam());
    }

    /**
     * 按导出类型（pdf、xls）打印旧模板作业，输出存放在 printTaskId 下，返回任务id
     */
    public static String doPrint(String printTaskId, String expType, List<PrintJob> jobs, Map<String, Object> extParam) {
        // One task per job, kept in job order.
        List<PrintTask> taskList = new ArrayList<>(jobs.size());
        for (PrintJob job : jobs) {
            PrintTask task = new PrintTask();
            task.setPkIds(job.getBillIds());
            task.setFormId(job.getFormId());
            task.setPageId(job.getPageId());
            task.setTplId(String.valueOf(job.getTemplateId()));
            // Marks each task so the print service handles it as an old template.
            task.setPrintType("oldTpl");
            taskList.add(task);
        }
        PrintParam printParam = new PrintParam();
        printParam.setExpType(expType);
        printParam.setTaskList(taskList);
        printParam.setExtParam(extParam);
        // Callers receive the service's return value as the task id.
        return ServiceFactory.getService(BosPrintBusinessService.class).doPrint(printTaskId, printParam);
    }

    /**
     * 旧模板的数据提供者：按实体读取单据数据
     */
    @SuppressWarnings("rawtypes")
    public static IPrintDataProvider createDataProvider(String type, String pageId, MainEntityType entityType,
                                                       PrintMetadata printMeta) {
        // Every call gets a new BillDataProvider bound to the given entity type.
        return new BillDataProvider(entityType);
    }

    /**
     * 单据数据提供者
     */
    public static class BillDataProvider implements IPrintDataProvider<DynamicObject> {
        private final MainEntityType entityType;

        public BillDataProvider(MainEntityType entityType) {
            this.entityType = entityType;
        }

        public MainEntityType getEntityType() {
            return entityType;
        }
    }
}
