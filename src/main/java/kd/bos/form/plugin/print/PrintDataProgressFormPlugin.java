/*
 * Drives a progress-bar form that dispatches a realtime print job to the scheduler and polls it on
 * each progress tick. When the job ends, the result passes through the print service facades, then
 * the after-print event, then local printing, download or preview on the parent view. Task id, job
 * form info and the started and finished flags live in the page cache, unless custom show
 * parameters supply them when the form is reopened for an existing task. A cancel flag lives in
 * the app cache, keyed by the task id. beforeClosed turns a close into a confirmation to stop the
 * job or move it to the background, unless closeForm set canClose first.
 */
package kd.bos.form.plugin.print;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;

public class PrintDataProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String CACHEKEY_JOBFORMINFO = "print_jobforminfo";
    private static final String CACHEKEY_TASKID = "print_taskid";
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";
    /**
     * Set only by closeForm so that beforeClosed lets a close started by this plugin through
     * without asking.
     */
    private boolean canClose = false;
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String CUSTPARAM_ENTITYNAME = "entityname";
    /**
     * Suffix appended to the task id to build the app-cache key for the cancel flag; before a task
     * id exists the concatenation yields the literal "null" followed by this suffix.
     */
    private static final String PRINT_PREVIEW_IS_CANCEL = "PRINT_PREVIEW_IS_CANCEL";
    private static final Log LOG = LogFactory.getLog(PrintDataProgressFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        progressbar.addProgressListener(this);
        // Both buttons are handled in click; each ends in a view close that beforeClosed may
        // intercept.
        addClickListeners("btncancel","returntoback");
    }

    @Override
    public void onProgress(ProgressEvent e) {
        try {
            // Both values are read before the started marker is written below, so the first tick
            // still sees start as false and takes the dispatch branch.
            String taskId = getTaskId();
            boolean start = isStart();
            getPageCache().put(CACHEKEY_ISSTART, String.valueOf(true));
            // First tick only: nothing started and no task id, so the job is dispatched now.
            if(!start && StringUtils.isBlank(taskId)) {
                dispatchTask();
                // taskId still holds the value read before dispatch, so it is always blank here
                // and the bar gets a random value below 50, e.g. n = 0.4 gives 20.
                if(StringUtils.isBlank(taskId)) {
                    SecureRandom rd = new SecureRandom();
                    double n = rd.nextDouble();
                    e.setProgress((int)(50 * n));
                }
                return;
            }
            // 启动失败
            if(start && StringUtils.isBlank(taskId)) {
                stopBar();
                closeForm();
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // Two-phase end: the first tick that sees the task ended only marks it finished and
            // shows 99; the next tick handles the result, so result handling runs once.
            if(taskInfo.isTaskEnd()) {
                // 首次检测到任务结束时只标记完成，下一轮再处理结果
                boolean isFinished = isFinished();
                setFinished(true);
                if(!isFinished) {
                    e.setProgress(99);
                    return ;
                }
                IFormView parentView = getParentView();
                String taskInfoData = taskInfo.getData();
                // With no task data the result handling below is skipped, but the form is still
                // finished and closed.
                if(taskInfoData != null) {
                    Map<String, Object> data = SerializationUtils.fromJsonString(taskInfoData, Map.class);
                    if(StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
                        getView().showErrMessage(taskInfo.getFailureReason(), "");
                        stopBar();
                        closeForm();
                        return;
                    }
                    // Id of the print result record generated in buildJobFormInfo and read back
                    // from the task data.
                    Object printTaskId = data.get("taskId");
                    // 1 在打印多实现预览扩展点打印结束之后，完成后操作
                    boolean doNext = true;
                    // Each facade may veto; the first one returning false stops the loop and skips
                    // the after-print event and the output step.
                    for(IPrintServiceFacade prtService : PrtFacadeFactory.getAllPrtServiceFacades()) {
                        Map params = new HashMap<>();
                        params.put("iFormView", getView());
                        params.put("parentView", parentView);
                        params.put("result", printTaskId);
                        if (!prtService.afterDoOperate(params)) {
                            doNext = false;
                            break;
                        }
                    }
                    if(!doNext) {
                        finish();
                        return;
                    }
                    // 2 在打印预览扩展点打印结束之后，完成后操作
                    String operateKey = getOperateKey();
                    // Second veto point: a false result finishes the form without printing,
                    // previewing or reporting an error.
                    doNext = PrintOperationHelper.fireAfterDoPrint(getView(), parentView, operateKey, data);
                    if(!doNext) {
                        // 预览事件处理过程断了
                        finish();
                        return ;
                    }
                    // 3 打印或预览
                    if(StringUtils.isNotBlank(printTaskId)) {
                        PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
                        String extType = taskResult.getExtType();
                        // Script export prints on the client; the preview flag is the inverse of
                        // nlocalpreview, so an absent value gives "null", parses false, and the
                        // preview is shown.
                        if(PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(extType)) {
                            Object hideLocalPreview = data.get("nlocalpreview");
                            PrintOperationHelper.clientLocalPrint(getView(), getParentView(), taskResult, !Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
                        } else if(PrintWork.EXP_TYPE.EXP_XLS.getCode().equals(extType)) {
                            PrintOperationHelper.download(getView(), printTaskId, taskResult.getAttach());
                        } else {
                            List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                            // Tenant property that decides mobile preview; blank or "true" selects
                            // mobilePreview for a mobile parent, while "false" falls back to the
                            // normal preview.
                            String isOpenMobPreview = SystemPropertyUtils.getProptyByTenant("PRT_MOBILE_PREVIEW", RequestContext.get().getTenantId());
                            if (parentView instanceof IMobileView) {
                                if (StringUtils.isBlank(isOpenMobPreview) || StringUtils.isNotBlank(isOpenMobPreview) && Boolean.parseBoolean(isOpenMobPreview)) {
                                    PrintOperationHelper.mobilePreview(getView(), this.getParentView(), printTaskId, attachList);
                                } else {
                                    PrintOperationHelper.preview(getView(), this.getParentView(), printTaskId, attachList);
                                }
                            } else {
                                PrintOperationHelper.preview(getView(), this.getParentView(), printTaskId, attachList);
                            }
                        }
                    }
                    // A missing success value parses as false, so the error text is shown,
                    // formatted with String.valueOf.
                    if(!Boolean.parseBoolean((String)data.get("success"))) {
                        String msg = String.valueOf(data.get("error"));
                        // msgType "tip" shows a tip notification; any other value shows an error
                        // message.
                        if("tip".equalsIgnoreCase(String.valueOf(data.get("msgType")))) {
                            parentView.showTipNotification(msg);
                        } else {
                            parentView.showErrMessage(msg, "");
                        }
                        // Pushes the messages queued on the parent view out to the client.
                        getView().sendFormAction(parentView);
                    }
                }
                finish();
            } else {
                // Progress is clamped while running: 100 shows as 99 so the bar cannot complete
                // before the result is handled, and 0, e.g. a queued task, shows as 50.
                int progress = taskInfo.getProgress();
                if(progress >= 100) {
                    progress = 99;
                }
                if(progress == 0) {
                    progress = 50;
                }
                e.setProgress(progress);
            }
        } catch (Exception exception) {
            stopBar();
            // The parent view is taken without its plugins here, unlike getParentView.
            IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            parentView.showErrMessage(String.format(ResManager.loadKDString("报错信息：%s", "PrintDataProgressFormPlugin_1", "bos-noteprint", new Object[0]), exception.getMessage()), "");
            LOG.error(exception);
            getView().sendFormAction(parentView);
            closeForm();
        }
    }

    /**
     * Clears the cancel flag after closing so it cannot affect a later task that shares the key.
     */
    private void finish() {
        stopBar();
        closeForm();
        getCurrentAppCache().remove(getCancelKey());
    }

    /**
     * A missing marker counts as not finished.
     */
    private boolean isFinished() {
        String finished = getPageCache().get(CACHEKEY_ISFINISHED);
        if(StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The cancel flag is set by the cancel button just before it closes the view.
        String isStop = getCurrentAppCache().get(getCancelKey(), String.class);
        // 后台执行未启动（closeForm发起的关闭除外）
        if(!isStart() && !canClose) {
            if(isStop != null && Boolean.parseBoolean(isStop)){
                this.getView().showConfirm(ResManager.loadKDString("您确认要终止打印任务？","PrintDataProgressFormPlugin_2","bos-noteprint",new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("CLOSE_UNSTART", this));
                e.setCancel(true);
                return ;
            }
            e.setCancel(true);
            return ;
        }
        // After start and before finish, a close is questioned only when a task id exists; with a
        // blank id, e.g. after a failed dispatch, the close goes through.
        if(!canClose && !isFinished()) {
            if(StringUtils.isNotBlank(getTaskId())) {
                // Cancel button while running: ask to stop the print; any other close asks to move
                // the job to the background. The bar is paused while either prompt is open.
                if(isStop !=null && Boolean.parseBoolean(isStop)) {
                    this.getView().showConfirm(ResManager.loadKDString("您确认要终止打印任务？","PrintDataProgressFormPlugin_2","bos-noteprint",new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("CLOSE_START", this));
                    stopBar();
                    e.setCancel(true);
                    return ;
                }
                this.getView().showConfirm(ResManager.loadKDString("您确认要把打印转为后台执行？","PrintDataProgressFormPlugin_3","bos-noteprint",new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
                stopBar();
                e.setCancel(true);
            }
        }
    }

    private void closeForm() {
        // Must be set before close so beforeClosed lets this close through.
        canClose = true;
        // Detaches the task from this progress page.
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        this.getView().close();
    }

    private void stopBar() {
        ProgressBar bar = getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getView().getControl(PROGRESSBARAP);
        // When the form is reopened for an existing task, the bar starts at that task's progress,
        // capped at 99; unlike onProgress, 0 is not raised to 50.
        bar.start();
        String taskId = getTaskId();
        // 任务存在
        if(StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if(progress >= 100) {
                progress = 99;
            }
            bar.setPercent(progress);
        }
    }

    /**
     * A task id passed in the custom parameters wins over the page cache, so a reopened form
     * tracks that existing task.
     */
    private String getTaskId() {
        if(getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return getPageCache().get(CACHEKEY_TASKID);
    }

    /**
     * Counts as started once the first tick has written its marker or once any task id is known.
     */
    private boolean isStart() {
        String taskId = getTaskId();
        String start = getPageCache().get(CACHEKEY_ISSTART);
        if(StringUtils.isBlank(start) && StringUtils.isBlank(taskId)) {
            return false;
        }
        return true;
    }

    private void dispatchTask() {
        String isStop = getCurrentAppCache().get(getCancelKey(), String.class);
        // 后台执行未启动 消息取消了。 则后台不执行
        if(isStop != null && Boolean.parseBoolean(isStop)) {
            getCurrentAppCache().remove(getCancelKey());
            return ;
        }
        JobFormInfo jobFormInfo = buildJobFormInfo();
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // A blank id is still stored, so the next tick takes the start-failed branch and closes
        // the form.
        if(StringUtils.isBlank(taskId)) {
            getView().showMessage(ResManager.loadKDString("后台任务启动失败，请联系管理员处理。", "PrintDataProgressFormPlugin_4", "bos-noteprint", new Object[0]));
        }
        putTaskId(taskId);
        putJobFormInfo(jobFormInfo);
    }

    private void putTaskId(String taskId) {
        getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    private JobFormInfo buildJobFormInfo() {
        JobInfo jobInfo = new JobInfo();
        FormShowParameter fs = getView().getFormShowParameter();
        Object nameValue = getView().getFormShowParameter().getCustomParam("entitynameL");
        LocaleString nameL;
        // Localized name path: each language of the task name template is formatted with the
        // entity name in that language, falling back to the name's default locale value when that
        // language is missing.
        if(nameValue != null && (nameL =SerializationUtils.fromJsonString(nameValue.toString(), LocaleString.class)) != null) {
            LocaleString taskName = ResManager.getLocaleString("打印 - %s", "PrintDataProgressFormPlugin_6", "bos-noteprint");
            Set<String> langs = taskName.keySet();
            String taskStr;
            String nameStr;
            for(String lang : langs) {
                // 拼接本地化任务名称
                if((taskStr = taskName.get(lang)) != null
                        && (nameStr = nameL.getOrDefault(lang, nameL.getLocaleValue())) != null) {
                    taskName.put(lang, String.format(taskStr, nameStr));
                }
            }
            jobInfo.setlName(taskName);
        } else {
            // Without a localized name, the plain entityname parameter fills the template, with ""
            // when absent.
            String name = getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
            if(name ==null) {
                name = "";
            }
            jobInfo.setName(
                    String.format(ResManager.loadKDString("打印 - %s", "PrintDataProgressFormPlugin_6", "bos-noteprint", new Object[0]), name)
            );
        }
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        // The job runs under svc-print when that app is deployed, else under the form's service
        // app.
        String appId = "svc-print";
        if (AclAdapter.getAclServiceLookup().hasDeployedAppId(appId)) {
            jobInfo.setAppId(appId);
        } else {
            jobInfo.setAppId(fs.getServiceAppId());
        }
        jobInfo.setTaskClassname("kd.bos.mvc.print.PrintTask");

        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", fs.getParentPageId());
        // printParam entries go in after parentpageid and can replace it; fullPath is put
        // afterwards and always wins.
        params.putAll(fs.getCustomParam("printParam"));
        //获取可正常访问的域名
        params.put("fullPath", UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantId()));
        // A lang entry in the print parameters overrides the run language set above from the
        // current request.
        Object lang = params.get("lang");
        if(lang != null) {
            jobInfo.setRunByLang(Lang.from(lang.toString()));
        }
        // The print result id is generated before dispatch so it is known here and can be used to
        // stop the print from confirmCallBack.
        String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        params.put("printTaskId",printTaskId);
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // rootPageId parentPageId
        jobFormInfo.setParentPageId(fs.getParentPageId());
        jobFormInfo.setRootPageId(fs.getRootPageId());
        // 超时时间
        jobFormInfo.setTimeout(getPrintTimes());
        // 自定义参数
        jobFormInfo.getParams().putAll(fs.getCustomParams());
        // A caller-supplied close callback is kept; otherwise a default print close callback class
        // is registered.
        if(fs.getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(fs.getCloseCallBack());
        } else {
            // 设置关闭任务页面回调
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.print.PrintCloseCallBack","");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        // 设置任务进度条点击事件
        jobFormInfo.setClickClassName("kd.bos.form.plugin.print.PrintTaskClick");
        return jobFormInfo;
    }

    private void setFinished(boolean finished) {
        getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxEvent) {
        super.confirmCallBack(messageBoxEvent);
        // CLOSE_START stops a running print by the printTaskId stored in the cached job form info,
        // then closes; declining restarts the paused bar.
        if ("CLOSE_START".equals(messageBoxEvent.getCallBackId())){
            if (messageBoxEvent.getResult() == MessageBoxResult.Yes) {
                JobFormInfo jobFormInfo = getJobFormInfo();
                // Each step may be null, in which case no stop request is sent but the form still
                // closes.
                Object printTaskId = Optional.ofNullable(jobFormInfo)
                        .flatMap(u -> Optional.ofNullable(u.getJobInfo()))
                        .flatMap(j -> Optional.ofNullable(j.getParams()))
                        .map(m -> m.get("printTaskId"))
                        .orElse(null);

                if (printTaskId != null) {
                    BosPrintService service = ServiceFactory.getService(BosPrintService.class);
                    service.stopPrint(String.valueOf(printTaskId));
                }
                ProgressBar bar = this.getControl(PROGRESSBARAP);
                bar.stop();
                closeForm();
            } else {
                ProgressBar bar = this.getControl(PROGRESSBARAP);
                bar.start();
            }
        } else if ("CLOSE_UNSTART".equals(messageBoxEvent.getCallBackId())){
            if (messageBoxEvent.getResult() == MessageBoxResult.Yes) {
                ProgressBar bar = this.getControl(PROGRESSBARAP);
                bar.stop();
                closeForm();
            } else {
                dispatchTask();
            }
        } else {
            // Any other callback id, i.e. CLOSE_CONFIRMED: confirming hands the task to the
            // background; declining resumes the bar.
            if(messageBoxEvent.getResult() == MessageBoxResult.Yes) {
                toBackground();
            } else {
                ProgressBar bar = this.getControl(PROGRESSBARAP);
                bar.start();
            }
        }
        // The cancel flag is cleared whatever the answer, so the next close is treated as an
        // ordinary one.
        getCurrentAppCache().remove(getCancelKey());
    }

    private String getCancelKey() {
        return getTaskId() + PRINT_PREVIEW_IS_CANCEL;
    }

    private void toBackground() {
        // The form closes first; the rest runs only when a task id exists.
        closeForm();
        String taskId = getTaskId();
        if(StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Registers the task with the client proxy and starts a one-off monitor thread only if the
        // proxy does not already track it, so repeated calls do not start a second monitor.
        if(!TaskClientProxy.isExistTask(taskId)) {
            JobFormInfo jobFormInfo = getJobFormInfo();
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
    }

    /**
     * Stored as JSON in the page cache; null removes the entry.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if(jobFormInfo == null) {
            getPageCache().remove(CACHEKEY_JOBFORMINFO);
        } else {
            String jobFormInfoJson = SerializationUtils.toJsonString(jobFormInfo);
            getPageCache().put(CACHEKEY_JOBFORMINFO, jobFormInfoJson);
        }
    }

    private JobFormInfo getJobFormInfo() {
        String jobFormInfoJson = null;
        // As with the task id, a value passed in custom parameters wins over the page cache.
        if(getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)){
            jobFormInfoJson = getView().getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
        } else {
            jobFormInfoJson = getPageCache().get(CACHEKEY_JOBFORMINFO);
        }
        if(StringUtils.isBlank(jobFormInfoJson)) {
            return null;
        }
        return SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
    }

    private IAppCache getCurrentAppCache() {
        // The cancel flag is shared through the cache of the form's own app.
        return AppCache.get(this.getView().getFormShowParameter().getFormConfig().getAppId());
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        if("btncancel".equals(c.getKey())) {
            // The flag is written before closing so that beforeClosed shows the stop prompt
            // instead of the background one.
            getCurrentAppCache().put(getCancelKey(), "true");
            this.getView().close();
        }
        if("returntoback".equals(c.getKey())) {
            // Once finished the button does nothing; otherwise the close leads to the background
            // prompt in beforeClosed.
            if(isFinished()) {
                return;
            }
            this.getView().close();
        }
    }

    private int getPrintTimes() {
        // Timeout follows the selected row count with a floor of 120, e.g. 30 gives 120 and 500
        // gives 500.
        int selectRow = getView().getFormShowParameter().getCustomParam("selectrows");
        // 最少120
        if(selectRow <=120) {
            selectRow = 120;
        }
        return selectRow;
    }

    private IFormView getParentView() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = null;
        try {
            // Prefers the parent view with its plugins, falling back to the plugin-less view when
            // that lookup returns null or throws.
            parentView = this.getView().getView(parentPageId);
            if(parentView == null) {
                parentView = this.getView().getViewNoPlugin(parentPageId);
            }
        } catch (Throwable e) {
            LOG.warn("getParentView失败", e);
            parentView = this.getView().getViewNoPlugin(parentPageId);
        }
        return parentView;
    }

    private String getOperateKey() {
        // Returns null when no operateKey parameter was passed; any other value is converted with
        // String.valueOf.
        Object operateKey = getView().getFormShowParameter().getCustomParams().get("operateKey");
        return operateKey == null ? null : String.valueOf(operateKey);
    }
}
