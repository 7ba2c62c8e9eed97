/*
 * Handles a click on a scheduled print task's notification. While the task runs, it reopens the
 * modal progress form on the view that started the job. Once the task ends, it parses the task's
 * JSON data and offers the print task id to each registered print-service facade in turn. If none
 * of them stops the chain, it delivers the output by export type: client-side local print, a
 * spreadsheet download, opening each attachment URL, or a modal result list when there are more
 * than three attachments. Delivery goes through the parent view when one resolves, and through the
 * main view otherwise.
 */
package kd.bos.form.plugin.print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.FacadeClassType;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class PrintTaskClick extends AbstractTaskClick {

    private static final Log log = LogFactory.getLog(PrintTaskClick.class);

    /**
     * A live parent view is returned as it is; when there is none, or its lookup fails (logged and
     * swallowed), the plugin-free view lookup is used, so callers get null rather than an exception.
     */
    @Override
    public IFormView getParentView() {
        IFormView parentView = null;
        try {
            parentView = super.getParentView();
            if (parentView == null) {
                return getViewNoPlugin();
            }
            return parentView;
        } catch (Throwable e) {
            log.error(e);
        }

        return getViewNoPlugin();
    }

    /**
     * Returns null when there is no job form info or its parent page id is blank; otherwise looks
     * the page up in the current session without loading its plugins.
     */
    private IFormView getViewNoPlugin() {
        IFormView parentView = null;
        if (getJobFormInfo() != null && !StringUtils.isBlank(getJobFormInfo().getParentPageId())) {
            parentView = SessionManager.getCurrent().getViewNoPlugin(getJobFormInfo().getParentPageId());
        }
        return parentView;
    }

    @Override
    public void click(ClickEventArgs e) {
        // 调用父类方法
        super.click(e);

        // A missing task ends the click at once: nothing is shown, no message is deleted and no
        // form action is sent.
        TaskInfo taskInfo = queryTask();
        if (taskInfo == null) {
            return;
        }

        if (!taskInfo.isTaskEnd()) { // 任务没有完成
            showProgress();
        } else {
            // Stays null when the task carries no data; then neither delivery branch acts, but the
            // task message is still deleted below.
            Map<String, Object> data = null;
            if (taskInfo.getData() != null) {
                data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            }
            List<String> registerClasses = PrtFacadeFactory.getRegisterClass(FacadeClassType.PRINT_SERVICE);
            // Starts true so that with no registered facades, or when every facade throws, the
            // default delivery below still runs.
            boolean isNotLast = true;
            if (data != null && getParentView() != null) {
                IFormView mainView = getParentView().getMainView();
                // The success flag is stored as a string; anything but a case-insensitive "true",
                // including a missing entry, takes the error branch.
                if (Boolean.parseBoolean(((String) data.get("success")))) {
                    Object printTaskId = data.get("taskId");
                    if (printTaskId != null) {
                        // Facades run in registration order with the parent view and print task
                        // id; the first one returning false ends the loop and suppresses default
                        // delivery, while one that throws is logged and skipped, leaving the flag
                        // as it was.
                        for (String rc : registerClasses) {
                            try {
                                IPrintServiceFacade printServiceFacade = (IPrintServiceFacade) TypesContainer.getOrRegister(rc).newInstance();
                                Map params = new HashMap<>();
                                params.put("iFormView", getParentView());
                                params.put("result", printTaskId);
                                isNotLast = printServiceFacade.afterDoOperate(params);
                                if (!isNotLast) {
                                    break;
                                }
                            } catch (Exception exception) {
                                log.error(exception);
                                continue;
                            }
                        }
                        if (isNotLast) {
                            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
                            // For a script export, "nlocalpreview" set to "true" hides the local
                            // preview; a missing value becomes the string "null", which parses as
                            // false, so the preview is shown.
                            if (PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
                                Object hideLocalPreview = data.get("nlocalpreview");
                                PrintOperationHelper.clientLocalPrint(getParentView(), getParentView(), taskResult, !Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
                            } else if (PrintWork.EXP_TYPE.EXP_XLS.getCode().equals(taskResult.getExtType())) {
                                PrintOperationHelper.download(getParentView(), printTaskId, taskResult.getAttach());
                            } else {
                                List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                                // Up to three attachments are opened one by one; for example four
                                // attachments open a single modal result form that lists them by
                                // task id instead.
                                if (attachList.size() <= 3) {
                                    for (PrtTaskResult.Attach attach : attachList) {
                                        String attachId = attach.getAttachId();
                                        // For task id 100 and attachment id 7 the URL becomes
                                        // "api/print/download.do?taskId=100&attachId=7".
                                        String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
                                        downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                        // Without a main view the URL is opened straight from the
                                        // parent view.
                                        if (mainView == null) {
                                            getParentView().openUrl(downloadUrl);
                                        } else {
                                            // The preview tab opens in a new main tab with the URL
                                            // as its "src" parameter; it is only shown when the
                                            // parent view is not the main view itself.
                                            FormShowParameter para = new FormShowParameter();
                                            para.setFormId("bos_printpreview");
                                            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                            Map<String, String> reservedSpace = new HashMap<>();
                                            reservedSpace.put("reservedSpace", "true");
                                            para.getOpenStyle().setCustParam(reservedSpace);
                                            para.setCustomParam("src", downloadUrl);
                                            // Page ids are compared to tell whether the parent
                                            // view is the main view; if so, the URL is opened
                                            // there directly rather than in a preview tab.
                                            if (mainView.getFormShowParameter().getPageId().equals(getParentView().getFormShowParameter().getPageId())) {
                                                downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                                mainView.openUrl(downloadUrl);
                                            } else {
                                                getParentView().showForm(para);
                                            }

                                        }
                                    }
                                } else { // 大于3个附件，弹出下载页面
                                    FormShowParameter para = new FormShowParameter();
                                    para.setFormId("bos_print_resultview");
                                    para.setCaption(ResManager.loadKDString("打印结果",
                                            "PrintDataProgressFormPlugin_0", "bos-noteprint", new Object[0]));
                                    para.getOpenStyle().setShowType(ShowType.Modal);
                                    para.setCustomParam("taskId", printTaskId);
                                    getParentView().showForm(para);
                                }
                            }
                        }
                    }
                } else {
                    // The localized message gets the task's "error" entry inserted into its
                    // placeholder.
                    getParentView().showErrMessage(String.format(ResManager.loadKDString("打印预览报错：%s。",
                            "PrintTaskClick_0", "bos-noteprint", new Object[0]), data.get("error")), "");
                }
            } else {
                // Reached when the data is null or no parent view resolves; only successful
                // results are delivered, and only when a main view exists.
                if (data != null && Boolean.parseBoolean(((String) data.get("success")))) {
                    IFormView mainView = getMainView();
                    Object printTaskId = data.get("taskId");
                    if (printTaskId != null && mainView != null) {
                        // Same facade chain as above, but each facade receives the main view
                        // instead of the parent view.
                        for (String rc : registerClasses) {
                            try {
                                IPrintServiceFacade printServiceFacade = (IPrintServiceFacade) TypesContainer.getOrRegister(rc).newInstance();
                                Map params = new HashMap<>();
                                params.put("iFormView", mainView);
                                params.put("result", printTaskId);
                                isNotLast = printServiceFacade.afterDoOperate(params);
                                if (!isNotLast) {
                                    break;
                                }
                            } catch (Exception exception) {
                                log.error(exception);
                                continue;
                            }
                        }
                        if (isNotLast) {
                            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
                            if (PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
                                Object hideLocalPreview = data.get("nlocalpreview");
                                PrintOperationHelper.clientLocalPrint(getParentView() == null ? mainView : getParentView(), getParentView(), taskResult, !Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
                            } else {
                                List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                                if (attachList.size() <= 3) {
                                    for (PrtTaskResult.Attach attach : attachList) {
                                        String attachId = attach.getAttachId();
                                        String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
                                        downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                        mainView.openUrl(downloadUrl);
                                    }
                                } else { // 大于3个附件，弹出下载页面
                                    FormShowParameter para = new FormShowParameter();
                                    para.setFormId("bos_print_resultview");
                                    para.setCaption(ResManager.loadKDString("打印结果",
                                            "PrintDataProgressFormPlugin_0", "bos-noteprint", new Object[0]));
                                    para.getOpenStyle().setShowType(ShowType.Modal);
                                    para.setCustomParam("taskId", printTaskId);
                                    mainView.showForm(para);
                                }
                            }
                        }
                    }
                }
            }

            // 删除消息
            TaskClientProxy.delTask(getMainView(), getTaskId());
        }
        // Runs after both the running and finished cases; the main view sends form actions for the
        // parent view and is skipped when either view is missing.
        IFormView view = getParentView();

        if (view != null && getMainView() != null) {
            getMainView().sendFormAction(view);
        }

    }

    /**
     * Opens the progress form at most once. If the launching view or the job info is gone, the
     * user is told on the main view and the task message is kept, because the return comes before
     * the delete.
     */
    private void showProgress() {
        // 进度界面已经存在，则不重新显示
        if (isExistProgressForm()) {
            return;
        }

        IFormView view = getParentView();
        JobFormInfo jobFormInfo = getJobFormInfo();

        if (view == null || jobFormInfo == null) {
            getMainView().showMessage(ResManager.loadKDString("启动任务的界面已关闭，无法再打开进度界面。",
                    "PrintTaskClick_1", "bos-noteprint", new Object[0]));
            return;
        }

        // 删除消息
        TaskClientProxy.delTask(getMainView(), getTaskId());


        // 参数
        FormShowParameter showParameter = new FormShowParameter();
        // The untitled modal "bos_printing" form receives the job's own params, the serialized job
        // form info and the task id. Its page id is recorded afterwards so a later click can
        // detect it through isExistProgressForm.
        showParameter.setFormId("bos_printing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        showParameter.getCustomParams().putAll(jobFormInfo.getParams());
        showParameter.getCustomParams().put("print_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        showParameter.getCustomParams().put("print_taskid", getTaskId());

        // 显示界面
        view.showForm(showParameter);

        // 记录进度界面的页面id
        setProgressPageId(showParameter.getPageId());
    }


}
