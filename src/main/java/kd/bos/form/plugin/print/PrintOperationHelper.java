/*
 * Static helpers for the note print operation. They turn print jobs (bill ids plus a template)
 * into print-service requests, then hand the resulting task to one of several outputs: the
 * client's local print service, a preview form, a download, or a mobile attachment preview. They
 * also record print counts and notify print plugins afterwards. doPrintOperation is the main path:
 * it reorders and merges jobs by the caller's bill order, splits them by template type, sends type
 * "B" templates through BosPrintBusinessService and sends the rest through NotePrintService.
 * doNewPrintOperation and printNewTpl send every job through the print service directly.
 * PrintOperateParam carries the inputs these entry points share.
 */
package kd.bos.form.plugin.print;

import dm.jdbc.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.operate.printop.AfterDoPrintEventArgs;
import kd.bos.form.operate.printop.IPrintOperatePlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.ILoginUserService;
import kd.bos.login.service.dto.AppType;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.provider.ClientScptServiceProvider;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.tenant.TenantInfo;
import kd.bos.url.UrlService;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * 打印操作类
 */
@SdkPublic
public class PrintOperationHelper {
    /**
     * Shared logger, used for a missing action view, mobile file-info failures and print-count
     * update failures.
     */
    private static final Log log = LogFactory.getLog(PrintOperationHelper.class);

    /**
     * 记录打印标识字段
     */
    public static void recordPrintField(String entityTypeId, List<PrintJob> newPrintJobs, List<PrintJob> oldPrintJobs) {
        // A null entity type skips the update entirely; otherwise the bill ids of both job lists
        // are merged into one set, so a bill printed by several jobs is updated once per call.
        if (entityTypeId != null) {
            Set<Object> billIds = recordPkIds(entityTypeId, newPrintJobs, oldPrintJobs);
            updatePrintCountField(entityTypeId, new ArrayList<>(billIds));
        }
    }

    /**
     * 客户端本地打印功能，将打印任务信息提交给本地打印服务
     */
    public static void clientLocalPrint(IFormView actionView, IFormView previewView, PrtTaskResult taskResult, boolean needPreview) {

        if (actionView == null) {
            log.info("actionView==null");
            return;
        }
        // The payload carries the server context URL, task id, job count, preview flag and the
        // current user, account and tenant from RequestContext; it is delivered by the client
        // action "lspPostUrl" to the local server URL plus "/print".
        IClientViewProxy proxy = actionView.getService(IClientViewProxy.class);
        Map<String, Object> proxyData = new HashMap<>();
        proxyData.put("url", ClientScptServiceProvider.getClientLocalServerUrl()+"/print");
        Map<String, Object> param = new HashMap<>();
        param.put("serverUrl", UrlService.getDomainContextUrl());
        param.put("taskId", taskResult.getTaskId());
        // getServiceN must hold a decimal integer string, because it is sent as "count" and,
        // parsed again, as "jobNum"; Integer.valueOf and parseInt throw NumberFormatException
        // otherwise.
        param.put("count", Integer.valueOf(taskResult.getServiceN()));
        param.put("preview", needPreview);
        param.put("ur", RequestContext.get().getUserId());
        param.put("accountId", RequestContext.get().getAccountId());
        param.put("jobNum", Integer.parseInt(taskResult.getServiceN()));
        // The tenant record is loaded only for its instance number; the tenant id and code come
        // straight from the request context.
        TenantInfo tenantInfo = AccountUtils.getTenantByid(RequestContext.get().getTenantId());
        param.put("tenantId", RequestContext.get().getTenantId());
        param.put("tenantCode", RequestContext.get().getTenantCode());
        param.put("instanceNumber", tenantInfo.getInstanceNumber());
        proxyData.put("param", param);
        proxy.addAction("lspPostUrl", proxyData);
    }
    /**
     * Starts one download per attachment, each a relative URL carrying the task id and attachment
     * id; an empty list downloads nothing.
     */
    public static void download(IFormView actionView, Object printTaskId, List<PrtTaskResult.Attach> attachList) {
        // 批量下载
        String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
        for (PrtTaskResult.Attach attach : attachList) {
            actionView.download(String.format(downloadUrl, printTaskId, attach.getAttachId()));
        }
    }

    /**
     * 预览打印结果页面
     *
     * @param actionView
     * @param previewView
     * @param printTaskId
     * @param attachList
     */
    public static void preview(IFormView actionView, IFormView previewView, Object printTaskId, List<PrtTaskResult.Attach> attachList) {

        // The session's app type chooses between a direct download and a preview form; a null app
        // type falls into the preview-form branch, or becomes an empty openSource when there are
        // many files.
        ILoginUserService loginUserService = ServiceFactory.getService(ILoginUserService.class);
        AppType appType = loginUserService.getAppTypeFromSession(RequestContext.get().getGlobalSessionId());

        // Up to three files each get their own preview, so three attachments open three tabs or
        // downloads; four or more open a single modal result view for the whole task instead.
        if (attachList.size() <= 3) {
            // 打印n个文件，预览前n个
            for (PrtTaskResult.Attach attach : attachList) {
                String url = String.format("api/print/download.do?taskId=%s&attachId=%s", printTaskId, attach.getAttachId());
                if (appType == AppType.DingTalk) {
                    // 钉钉端直接下载附件
                    url += "&downloadAttach=true";
                    previewView.download(url);
                    actionView.sendFormAction(previewView);
                } else {
                    // Each file opens bos_printpreview in a new main tab, with its download URL
                    // passed as the src parameter.
                    FormShowParameter para = new FormShowParameter();
                    para.setFormId("bos_printpreview");
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    Map<String, String> reservedSpace = new HashMap<>(1);
                    reservedSpace.put("reservedSpace", "true");
                    para.getOpenStyle().setCustParam(reservedSpace);
                    para.setCustomParam("src", url);
                    previewView.showForm(para);
                    actionView.sendFormAction(previewView);
                }
            }
        } else {
            // 打印n个文件，提示查看详情
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bos_print_resultview");
            para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setCustomParam("taskId", printTaskId);
            // The result view receives the app type name so it can know where it was opened from;
            // a null type is sent as an empty string.
            para.setCustomParam("openSource", appType == null ? "" : appType.getName());
            previewView.showForm(para);
            actionView.sendFormAction(previewView);
        }
    }
    /**
     * Opens the modal bos_clientpreview form with the task id, bill ids and the print jobs as
     * given in printJobs, plus the business form id and the service app id of previewView.
     */
    public static void clientPreview(IFormView actionView, IFormView previewView, Object printTaskId, List<Object> pkIds, String printJobs){
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_clientpreview");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> reservedSpace = new HashMap<>(1);
        reservedSpace.put("reservedSpace", "true");
        para.getOpenStyle().setCustParam(reservedSpace);
        para.setCustomParam("taskId", printTaskId);
        para.setCustomParam("pkIds", pkIds);
        para.setCustomParam("ServiceAppId", previewView.getFormShowParameter().getServiceAppId());
        String formId;
        FormShowParameter previewViewParameter = previewView.getFormShowParameter();
        // For a list view the business form is the list's bill form, not the list form itself.
        if (previewViewParameter instanceof ListShowParameter){
            formId = ((ListShowParameter) previewViewParameter).getBillFormId();
        } else {
            formId = previewViewParameter.getFormId();
        }
        para.setCustomParam("bizFormId",formId);
        para.setCustomParam("printJobs",printJobs);
        // The copy-count input is offered only when the source view is a BillView.
        para.setCustomParam("showCopyNum",previewView instanceof BillView);

        // An "extParam" value cached in actionView's page cache is forwarded; a blank or missing
        // value is left out.
        String extParam = actionView.getPageCache().get("extParam");
        if (StringUtils.isNotBlank(extParam)) {
            para.setCustomParam("extParam", extParam);
        }
        previewView.showForm(para);
        actionView.sendFormAction(previewView);




    }
    /**
     * Shows an informational message with a single help link; its result is reported under the
     * callback id "printerInstallTips".
     */
    public static void clientInstallTips(IFormView view) {
        List<MessageBoxLink> links = new ArrayList<>(1);
        MessageBoxLink link = new MessageBoxLink();
        link.setText(ResManager.loadKDString("点击查看", "ClientPreview_4", "bos-noteprint"));
        link.setUrl("https://docs.example/article/480418938422175744");
        links.add(link);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("printerInstallTips");
        view.showMessage(ResManager.loadKDString("请联系管理员安装打印客户端并添加云打印机，安装及使用流程#{0}", "ClientPreview_5", "bos-noteprint"),links,
                MessageTypes.Default, confirmCallBacks);
    }
    /**
     * Yes/No confirmation whose two buttons are relabelled through btnName, keyed by
     * MessageBoxResult value; the answer goes to PrintConfirmCallBackListener under the callback
     * id "printSettingsTips".
     */
    public static void printerSettingTips(IFormView view){
        List<MessageBoxLink> links = new ArrayList<>(1);
        MessageBoxLink link = new MessageBoxLink();
        link.setText(ResManager.loadKDString("点击查看", "ClientPreview_4", "bos-noteprint"));
        link.setUrl("https://docs.example/article/480418938422175744");
        links.add(link);
        PrintConfirmCallBackListener listener = new PrintConfirmCallBackListener();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("printSettingsTips",listener);
        Map<Integer, String> btnName = new HashMap<>(2);
        btnName.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("去设置", "ClientPreview_7", "bos-noteprint"));
        btnName.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ClientPreview_8", "bos-noteprint"));

        view.showConfirm(ResManager.loadKDString("未设置默认打印机或默认模板，使用步骤#{0}", "ClientPreview_6", "bos-noteprint"), links,
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks,
                btnName);
    }

    /**
     * 移动端预览
     *
     * @param actionView
     * @param previewView
     * @param printTaskId
     * @param attachList
     */
    public static void mobilePreview(IFormView actionView, IFormView previewView, Object printTaskId,
                                     List<PrtTaskResult.Attach> attachList) {
        // Only a single attachment can be previewed on mobile; any other count, including zero,
        // shows a tip telling the user to print on a computer.
        if (attachList.size() == 1) {
            // 打印文件只有一个，直接预览
            PrtTaskResult.Attach attach = attachList.get(0);
            String attachId = attach.getAttachId();
            // The "%s" placeholders survive wrapMobileUrl, so "&isMobile=true" is appended before
            // String.format fills in the task and attachment ids; the finished URL is then passed
            // through EncreptSessionUtils.encryptSession.
            String downloadUrl = UrlService.getDomainContextUrl() + "/print/download.do?taskId=%s&attachId=%s";
            downloadUrl = wrapMobileUrl(downloadUrl);
            downloadUrl = EncreptSessionUtils.encryptSession(String.format(downloadUrl, printTaskId, attachId));

            // 拼接预览pdf文件的信息
            Map<String, Object> fileParam = new HashMap<>(8);
            String src = downloadUrl;
            // printTaskId must be a String here; any other type throws ClassCastException before
            // the preview is built.
            String taskId = (String) printTaskId;
            // The stored task result is read again to find the attachment's file name and storage
            // location by matching attachment id.
            PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId, false);
            if (prtResult != null) {
                // 获取文件名称
                PrtTaskResult.Attach attachment = null;
                for (PrtTaskResult.Attach att : prtResult.getAttach()) {
                    if (StringUtil.equals(attachId, att.getAttachId())) {
                        attachment = att;
                        break;
                    }
                }

                if (attachment != null) {
                    // 获取文件信息
                    try {
                        fileParam.put("fileName", attachment.getFileName());
                        InputStream in = PrintFileUtil.getFileInputStream(attachment.getFilePath(),
                            prtResult.getDiskType());
                        byte[] data = readAllBytes(in);
                        fileParam.put("md5", DigestUtils.md5Hex(data));
                        fileParam.put("fileSize", data.length);
                        // fileTime is the current time at preview, not a timestamp of the stored
                        // file.
                        fileParam.put("fileTime", System.currentTimeMillis());
                    } catch (Exception e) {
                        log.warn("设置pdf信息出错", e);
                    }
                }
            }

            // These fields are set whatever happened above, so previewAttachment always gets an
            // id, a pdf extension and both download URLs, even when the task result or attachment
            // was not found.
            fileParam.put("fileId", "rc-upload-" + attachId);
            fileParam.put("fileExt", "pdf");
            fileParam.put("downloadUrl", src);
            fileParam.put("fileDownloadUrl", src);
            // 显示文件预览按钮图标
            fileParam.put("supportOnlinePreview", true);
            // 文件来源标识
            fileParam.put("filesource", 1);
            actionView.previewAttachment(fileParam);
        } else {
            // 多个文件时提示在电脑端打印
            previewView.showTipNotification(
                ResManager.loadKDString("打印预览的pdf文件超过1000页，请在电脑端进行打印。", "PrintDataProgressFormPlugin_5", "bos-noteprint"));
        }

        actionView.sendFormAction(previewView);
    }

    /**
     * 读取输入流的全部内容并关闭流
     *
     * @param in
     * @return 文件内容
     * @throws IOException
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        // Copies one byte per read call until read returns -1, then closes the input; closing the
        // ByteArrayOutputStream has no effect.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            baos.write(ch);
        }
        byte[] data = baos.toByteArray();
        in.close();
        baos.close();

        return data;
    }

    /**
     * 为下载地址追加移动端标识参数isMobile
     *
     * @param url
     */
    private static String wrapMobileUrl(String url) {
        // Appends with "&", so the input must already contain a query string.
        return url + "&isMobile=true";
    }

    /**
     * 执行打印生成文件及创建打印任务
     *
     * @param view
     * @param param
     * @return
     */
    public static OperationResult doPrintOperation(IFormView view, PrintOperateParam param) {
        OperationResult result = new OperationResult();

        // 设置当前环境的语言
        Lang curLang = RequestContext.get().getLang();
        String printLangStr;
        // A non-blank language in param replaces the request language for the whole call,
        // including the print-service request.
        if (StringUtils.isNotBlank(printLangStr = param.getLang())) {
            RequestContext.get().setLang(Lang.from(printLangStr));
        }
        String serviceType;
        try {
        // With no service type given, it comes from the chosen cloud printer's group. A missing
        // printer id, or a printer that cannot be loaded, stops here with a tip.
        if (StringUtils.isBlank(serviceType = param.getServiceType())){
            if (param.getPrinterId()==null){
               view.showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
               return result;
            }
            DynamicObject cloudPrint = BusinessDataServiceHelper.loadSingleFromCache(param.getPrinterId(), "bos_cloudprintmanage");
            if (cloudPrint!=null){
                // The service type is read from the printer record's group, under
                // "group.servicetype".
                serviceType = cloudPrint.getString("group.servicetype");
            } else {
                view.showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
                return result;
            }

        }
            // printResult starts true so that a call with only old-template jobs, or with the "B"
            // new-template path, still reaches the old-job step.
            boolean printResult = true;
            // Default failure text, shown by showErrorNotification at the end if a send fails.
            String message = ResManager.loadKDString("打印请求发送失败。", "Print_8", "bos-noteprint");
            // Report views are rejected before any job processing.
            if (view instanceof IReportView) {
                message = ResManager.loadKDString("报表暂未提供打印功能。", "Print_0", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }

            // 1.区分新旧模板任务
            List<PrintJob> printJobs = param.getPrintJobs();
            // Jobs are reordered to follow param.getPkIds(), and neighbours with the same template
            // and workflow params are merged; with no pkIds the list is kept as given.
            printJobs = sortAndMergeJobs(param.getPkIds(), printJobs);

            // Classification runs before the empty check; an empty list yields an empty map, but
            // the check below returns first.
            Map<String, List<PrintJob>> classifyPrintJob = classifyPrintJob(printJobs);
            if (printJobs == null || printJobs.isEmpty()) {
                message = ResManager.loadKDString("无可打印数据。", "Print_2", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            // New-template jobs are those whose template is registered with type "B".
            List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
            NotePrintService printSvr = new NotePrintService();
            if (newPrintJobs != null && newPrintJobs.size() > 0) {
                // 组装新模板打印任务
                List<PrintTask> taskList = new ArrayList<>(10);
                for (PrintJob job : newPrintJobs) {
                    PrintTask task = new PrintTask();
                    task.setPkIds(job.getBillIds());
                    task.setFormId(job.getFormId());
                    task.setPageId(job.getPageId());
                    task.setTplId(String.valueOf(job.getTemplateId()));
                    task.setPrintType("billForm");
                    taskList.add(task);
                }

                // The rendering language is the param language when given, otherwise the one in
                // effect before the call.
                String lang = curLang.toString();
                if (StringUtils.isNotBlank(printLangStr)) {
                    lang = printLangStr;
                }

                PrintParam printParam = new PrintParam();
                printParam.setPageId(taskList.get(0).getPageId());
                printParam.setPrintLang(lang);
                printParam.setExpType("pdf");
                printParam.setTaskList(taskList);
                printParam.setBillFormId(param.getFormId());
                printParam.setCopyNum(param.getCopyNum());
                printParam.setExtParam(param.getExtParam());

                BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
                // 调用打印服务，获取打印任务ID

                if (!"B".equals(serviceType)) {
                    String taskId = service.doPrint(null, printParam);
                    PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                    List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                    for (PrtTaskResult.Attach attach : attachList) {
                        printResult = printSvr.createPrintJob(attach.getAttachId(),
                                attach.getAttachId(), attach.getFilePath(), new LocaleString(attach.getFileName()),
                                param.getPrinterId());
                        if (!printResult) {
                            break;
                        }
                    }
                } else {
                    // Service type "B" asks the print service for client output aimed at the
                    // printer id, so a printer id must be set. The returned task id is not used,
                    // and printResult stays true.
                    printParam.setExpType(PrintWork.EXP_TYPE.EXP_CLIENT.getCode());
                    printParam.setPrinterId(param.getPrinterId().toString());
                    service.doPrint(null, printParam);
                }
            }

            // Old-template jobs are handled only when the new-template step succeeded.
            if (printResult) {
                List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
                if (oldPrintJobs != null && oldPrintJobs.size() > 0) {
                    //调用云服务，兼容旧模板
                    if ("B".equals(serviceType)){
                        message = ResManager.loadKDString("旧模板不支持客户端打印，请升级为新模板后使用。", "Print_6", "bos-noteprint");
                        //无新模板任务时，提示旧模板不支持客户端打印
                        if ("print".equals(param.getOperateKey()) && CollectionUtils.isEmpty(newPrintJobs)){
                            result.setMessage(message);
                            view.showTipNotification(message);
                            result.setSuccess(false);
                            return result;
                        }
                        message = ResManager.loadKDString("打印请求发送成功。", "Print_7", "bos-noteprint");
                        result.setMessage(message);
                        result.setSuccess(true);
                        view.showSuccessNotification(message);
                        return result;
                    }
                    // Old-template jobs go to NotePrintService as one batch, and its outcome
                    // becomes the result's success flag.
                    printResult = printSvr.createPrintJob(null, oldPrintJobs);
                    result.setSuccess(printResult);
                }
            }

            // On success the default text is replaced by the success text; on failure the default
            // send-failure text is shown as an error.
            if (printResult) {
                message = ResManager.loadKDString("打印请求发送成功。", "Print_7", "bos-noteprint");
                result.setMessage(message);
                view.showSuccessNotification(message);
            } else {
                view.showErrorNotification(message);
            }

        } catch (Exception e) {
            // A business exception becomes a tip and a failed result; any other exception is
            // rethrown, after the finally block has restored the language.
            result.setSuccess(false);

            if (e instanceof KDBizException) {
                view.showTipNotification(e.getMessage());
            } else {
                throw e;
            }

        } finally {
            // 恢复当前环境的语言
            RequestContext.get().setLang(curLang);
        }


        return result;
    }

    /**
     * Sends every job to the print service without reordering or splitting by template type, and
     * returns the new task id in the result's custom data under "taskId". param.getExpType() must
     * be set, and the printer sent is the btPrinter string rather than printerId.
     */
    public static OperationResult doNewPrintOperation(IFormView view, PrintOperateParam param) {
        OperationResult result = new OperationResult();

        // 设置当前环境的语言
        Lang curLang = RequestContext.get().getLang();
        String printLangStr;
        if (StringUtils.isNotBlank(printLangStr = param.getLang())) {
            RequestContext.get().setLang(Lang.from(printLangStr));
        }
        try {
            if (view instanceof IReportView) {
                String message = ResManager.loadKDString("报表暂未提供打印功能。", "Print_0", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }

            List<PrintJob> printJobs = param.getPrintJobs();
            if (printJobs == null || printJobs.isEmpty()) {
                String message = ResManager.loadKDString("无可打印数据。", "Print_2", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            // As in doPrintOperation, each job becomes a "billForm" task, and the first task's
            // page id stands for the request.
            List<PrintTask> taskList = new ArrayList<>(printJobs.size());
            for (PrintJob job : printJobs) {
                PrintTask task = new PrintTask();
                task.setPkIds(job.getBillIds());
                task.setFormId(job.getFormId());
                task.setPageId(job.getPageId());
                task.setTplId(String.valueOf(job.getTemplateId()));
                task.setPrintType("billForm");
                taskList.add(task);
            }

            String lang = curLang.toString();
            if (StringUtils.isNotBlank(printLangStr)) {
                lang = printLangStr;
            }

            PrintParam printParam = new PrintParam();
            printParam.setPageId(taskList.get(0).getPageId());
            printParam.setPrintLang(lang);
            printParam.setExpType(param.getExpType().getCode());
            printParam.setTaskList(taskList);
            printParam.setBillFormId(param.getFormId());
            printParam.setCopyNum(param.getCopyNum());
            printParam.setExtParam(param.getExtParam());
            // The printer id here comes from btPrinter, which may be null when no printer was
            // chosen.
            printParam.setPrinterId(param.getBtPrinter());

            BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
            // 调用打印服务，获取打印任务ID
            String taskId = service.doPrint(null, printParam);
            // The caller reads the task id from custom data; the success flag is left as the new
            // OperationResult set it.
            result.setCustomData(Collections.singletonMap("taskId", taskId));
        } catch (Exception e) {
            // Business exceptions become a tip with a failed result; other exceptions propagate
            // after the language is restored.
            result.setSuccess(false);
            if (e instanceof KDBizException) {
                view.showTipNotification(e.getMessage());
            } else {
                throw e;
            }

        } finally {
            // 恢复当前环境的语言
            RequestContext.get().setLang(curLang);
        }

        return result;
    }

    /**
     * 打印新模板
     *
     * @param param
     * @return
     */
    public static String printNewTpl(PrintOperateParam param) {
        // Tasks are built from the param's jobs when the list is non-null; only without jobs is
        // the default template used, as one task covering all pkIds.
        List<PrintTask> taskList = new ArrayList<>(10);

        if (param.getPrintJobs() != null) {
            // 组装新模板打印任务
            for (PrintJob job : param.getPrintJobs()) {
                PrintTask task = new PrintTask();
                task.setPkIds(job.getBillIds());
                task.setFormId(job.getFormId());
                task.setPageId(job.getPageId());
                task.setTplId(String.valueOf(job.getTemplateId()));
                task.setPrintType("billForm");
                taskList.add(task);
            }
        } else if (StringUtils.isNotBlank(param.getDefaultTplId())) {
            // With no bill ids, only the "report", "dynamic" and "querylist" print types still
            // build a task. Other types return the existing task id unchanged, so print type
            // "billForm" with empty pkIds never calls the service.
            if (param.getPkIds().isEmpty() && !"report".equals(param.getPrintType())
                && !"dynamic".equals(param.getPrintType()) && !"querylist".equals(param.getPrintType())) {
                return param.getPrintTaskId();
            }

            PrintTask task = new PrintTask();
            task.setPkIds(param.getPkIds());
            task.setPageId(String.valueOf(param.getPageId()));
            task.setFormId(String.valueOf(param.getFormId()));
            task.setTplId(param.getDefaultTplId());
            task.setPrintType(param.getPrintType());
            taskList.add(task);
        }

        // An empty job list, or neither jobs nor a default template, also returns the existing
        // task id, which may be null.
        if (taskList.isEmpty()) {
            return param.getPrintTaskId();
        }

        PrintParam printParam = new PrintParam();
        printParam.setPageId(taskList.get(0).getPageId());
        // A blank param language falls back to the request language; a missing export type falls
        // back to "pdf".
        if (StringUtils.isBlank(param.getLang())) {
            printParam.setPrintLang(RequestContext.get().getLang().toString());
        } else {
            printParam.setPrintLang(param.lang);
        }
        if (param.getExpType() == null) {
            printParam.setExpType("pdf");
        } else {
            printParam.setExpType(param.getExpType().getCode());
        }

        printParam.setTaskList(taskList);
        printParam.setBillFormId(param.getFormId());
        printParam.setExtParam(param.getExtParam());

        BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
        // The existing task id is passed to doPrint with the new parameters, and the id it returns
        // becomes the result.
        return service.doPrint(param.getPrintTaskId(), printParam);
    }

    /**
     * Collects the bill ids of all jobs in both lists into a set, so duplicates collapse: new jobs
     * with bills 1,2 and old jobs with 2,3 give {1,2,3}. A null entity type or null lists
     * contribute nothing.
     */
    public static Set<Object> recordPkIds(String entityTypeId, List<PrintJob> newPrintJobs,
                                          List<PrintJob> oldPrintJobs) {
        Set<Object> billIds = new HashSet<>(16);
        if (null != entityTypeId) {
            // 记录新模板的billIds
            if (null != newPrintJobs) {
                for (PrintJob job : newPrintJobs) {
                    billIds.addAll(job.getBillIds());
                }
            }

            // 记录旧模板的billIds
            if (null != oldPrintJobs) {
                for (PrintJob job : oldPrintJobs) {
                    billIds.addAll(job.getBillIds());
                }
            }
        }

        return billIds;
    }

    /**
     * 记录打印的时间或打印的次数
     */
    public static void updatePrintCountField(String entityTypeId, List<Object> pkIds) {
        // The update uses the OPERATE record model; any exception is logged and swallowed, so
        // callers never see a failure from here.
        try {
            PrintClientUtil.updatePrintCountField(entityTypeId, pkIds,
                    PrintCountProp.PrintRecordModel.OPERATE);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 联动插件执行方法
     *
     * @param thisView
     * @param parentView
     * @param operateKey
     * @param data
     * @return
     */
    public static boolean fireAfterDoPrint(IFormView thisView, IFormView parentView, String operateKey, Map<String, Object> data) {
        // If data has no "taskId", String.valueOf below passes the text "null" as the task id.
        Object printTaskId = data.get("taskId");

        // 打印后回调插件逻辑，thisView 用于获取 printParam 参数
        if (StringUtils.isNotBlank(operateKey)) {
            FormShowParameter formShowParameter = thisView.getFormShowParameter();
            // printParam comes from thisView's show parameter, while the event source and the
            // plugin list belong to parentView.
            Map<String, Object> printParam = formShowParameter.getCustomParam("printParam");

            AfterDoPrintEventArgs.EventOption eventOption = new AfterDoPrintEventArgs.EventOption();
            eventOption.setOperateKey(operateKey);
            eventOption.setPrintParam(printParam);
            eventOption.setTaskId(String.valueOf(printTaskId));
            AfterDoPrintEventArgs afterDoPrintEventArgs = new AfterDoPrintEventArgs(parentView, eventOption);
            FormViewPluginProxy formViewPluginProxy = parentView.getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugIns = formViewPluginProxy.getPlugIns();
            // Plugins run in list order and only IPrintOperatePlugin instances are called; once
            // one clears doNext, the rest are skipped, and the final doNext value is returned.
            for (IFormPlugin plugin : plugIns) {
                if (!afterDoPrintEventArgs.isDoNext()) {
                    break;
                }
                if (!(plugin instanceof IPrintOperatePlugin)) {
                    continue;
                }
                IPrintOperatePlugin printOperatePlugin = (IPrintOperatePlugin) plugin;
                printOperatePlugin.afterDoPrintOperation(afterDoPrintEventArgs);
            }
            return afterDoPrintEventArgs.isDoNext();
        } else {
            return true;
        }
    }


    /**
     * Compares two workflow parameter maps by content. Equal size plus equal values under every
     * key of map1 means equal; values compare with ObjectUtils.equals, so two nulls match, and one
     * null map against a non-null map is unequal.
     */
    private static boolean workflowMapEqual(Map<String, Object> map1, Map<String, Object> map2) {
        if (map1 == map2) {
            return true;
        }

        if (map1 == null || map2 == null || map1.size() != map2.size()) {
            return false;
        }

        // Two empty maps are equal even when they are distinct instances.
        if (map1.isEmpty()) {
            return true;
        }

        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!ObjectUtils.equals(value, map2.get(key))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reorders jobs into the order of pkIds and merges consecutive bills that share a template and
     * equal workflow params, returning a new list of new job objects.
     */
    public static List<PrintJob> sortAndMergeJobs(List<Object> pkIds, List<PrintJob> oriJobs) {
        // With no order to follow, or nothing to sort, the input list itself is returned.
        if (pkIds == null || pkIds.isEmpty()) {
            return oriJobs;
        }

        if (oriJobs == null || oriJobs.isEmpty()) {
            return oriJobs;
        }

        // 1. 建立映射表。防止O(n2)的复杂度
        Map<String, List<PrintJob>> printJobMap = new HashMap<>(oriJobs.size());
        for (PrintJob j : oriJobs) {
            List<Object> billIdObjs = j.getBillIds();
            for (Object billId : billIdObjs) {
                PrintJob job = new PrintJob();
                // A fresh mutable list per copy lets the merge step append bills without touching
                // the caller's jobs.
                ArrayList<Object> singlePkIds = new ArrayList<>();
                singlePkIds.add(billId);
                job.setBillIds(singlePkIds);
                job.setDataProvider(j.getDataProvider());
                job.setFormId(j.getFormId());
                job.setName(j.getName());
                job.setOrderBy(j.getOrderBy());
                job.setPageId(j.getPageId());
                job.setPrinterId(j.getPrinterId());
                job.setSample(j.isSample());
                job.setTemplateId(j.getTemplateId());
                job.setType(j.getType());
                job.setWorkFlowParams(j.getWorkFlowParams());
                List<PrintJob> printJobs = printJobMap.getOrDefault(String.valueOf(billId), new ArrayList<>(4));
                printJobs.add(job);
                printJobMap.put(String.valueOf(billId), printJobs);
            }
        }

        // 2. 排序，并且归并
        List<PrintJob> newPrintJobs = new ArrayList<>(oriJobs.size());
        PrintJob lastJob = null;
        for (Object pk : pkIds) {
            List<PrintJob> printJobs = printJobMap.get(String.valueOf(pk));
            // Ids in pkIds that have no job are skipped, and bills that are in jobs but missing
            // from pkIds are dropped from the result.
            if (printJobs == null || printJobs.isEmpty()) {
                continue;
            }

            for (PrintJob printJob : printJobs) {
                if (lastJob == null) {
                    lastJob = printJob;
                    newPrintJobs.add(printJob);
                    continue;
                }
                String lastTplId = String.valueOf(lastJob.getTemplateId());
                String curTplId = String.valueOf(printJob.getTemplateId());

                Map<String, Object> lastWorkFlowParams = lastJob.getWorkFlowParams();
                Map<String, Object> curWorkFlowParams = printJob.getWorkFlowParams();
                // Template ids compare as strings, so equal ids held in different numeric types
                // still merge.
                if (StringUtils.equals(lastTplId, curTplId) && workflowMapEqual(lastWorkFlowParams, curWorkFlowParams)) {
                    lastJob.getBillIds().addAll(printJob.getBillIds());
                } else {
                    lastJob = printJob;
                    newPrintJobs.add(printJob);
                }
            }
        }

        return newPrintJobs;
    }

    /**
     * Splits jobs by their template's managed type. One cached query loads the bos_manageprinttpl
     * rows for all template ids; a job is new when its template's type is "B", while any other
     * type, or no matching row, makes it old.
     */
    public static Map<String, List<PrintJob>> classifyPrintJob(List<PrintJob> printJobs) {
        if (CollectionUtils.isEmpty(printJobs)) {
            // Null or empty input returns an empty map without the two keys, so callers get null
            // for both lists.
            return new HashMap<>(0);
        }

        List<Object> tplIds = printJobs.stream().map(item -> item.getTemplateId()).collect(Collectors.toList());
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl", "id,type,printtplid_id", new QFilter[]{new QFilter("PRINTTPLID", "in", tplIds)});
        // K: tplId, V: type
        Map<String, String> config = new HashMap<>(16);
        for (DynamicObject obj : dynamicObjectMap.values()) {
            String type = obj.getString("type");
            String tplId = obj.getString("printtplid_id");
            config.put(tplId, type);
        }

        List<PrintJob> oldPrintJobs = new ArrayList<>();
        List<PrintJob> newPrintJobs = new ArrayList<>();
        String type;
        for (PrintJob job : printJobs) {
            type = config.get(job.getTemplateId());
            if ("B".equals(type)) {
                newPrintJobs.add(job);
            } else {
                oldPrintJobs.add(job);
            }
        }

        // Both keys are present for any non-empty input, even when one of the lists is empty.
        Map<String, List<PrintJob>> result = new HashMap<>(2);
        result.put("oldPrintJobs", oldPrintJobs);
        result.put("newPrintJobs", newPrintJobs);

        return result;
    }

    @Deprecated
    public static List<PrintTask> sortAndMergeTasks(List sortPkids, List<PrintTask> taskList) {
        return Collections.emptyList();
    }

    /**
     * Mutable input holder for the operation methods; each entry point reads only some fields.
     * serviceType, printerId and operateKey are used only by doPrintOperation, btPrinter only by
     * doNewPrintOperation, and defaultTplId and printTaskId only by printNewTpl.
     */
    public static class PrintOperateParam {
        private String pageId;
        private String formId;
        private String printTaskId;
        private String printType;
        private String defaultTplId;
        private String lang;
        private List<PrintJob> printJobs;
        private List<Object> pkIds;
        private Map<String, Object> extParam;
        private PrintWork.EXP_TYPE expType;
        /**
         * "B" selects client output in doPrintOperation; blank means the type is taken from the
         * chosen printer's group.
         */
        private String serviceType;
        private Long printerId;
        private String btPrinter;

        /**
         * copyNum stays 0 unless set, and is passed to the print service as is.
         */
        private int copyNum;
        private String operateKey;

        public PrintOperateParam() {

        }

        public PrintOperateParam(String pageId, String formId, String printTaskId, String printType,
                String defaultTplId, String lang, List<Object> pkIds, List<PrintJob> printJobs,
                Map<String, Object> extParam) {
            this.pageId = pageId;
            this.formId = formId;
            this.lang = lang;
            this.printTaskId = printTaskId;
            this.printType = printType;
            this.defaultTplId = defaultTplId;
            this.printJobs = printJobs;
            this.pkIds = pkIds;
            this.extParam = extParam;
        }

        /**
         * Leaves lang and extParam null, so printing uses the request language and sends no extra
         * parameters.
         */
        public PrintOperateParam(String pageId, String formId, String printTaskId, String printType,
                String defaultTplId, List<Object> pkIds, List<PrintJob> printJobs) {
            this.pageId = pageId;
            this.formId = formId;
            this.printTaskId = printTaskId;
            this.printType = printType;
            this.defaultTplId = defaultTplId;
            this.printJobs = printJobs;
            this.pkIds = pkIds;
        }

        public String getOperateKey() {
            return operateKey;
        }

        public void setOperateKey(String operateKey) {
            this.operateKey = operateKey;
        }

        public String getPageId() {
            return pageId;
        }

        public String getFormId() {
            return formId;
        }

        public String getLang() {
            return lang;
        }

        public String getPrintTaskId() {
            return printTaskId;
        }

        public String getPrintType() {
            return printType;
        }

        public String getDefaultTplId() {
            return defaultTplId;
        }

        public List<PrintJob> getPrintJobs() {
            return printJobs;
        }

        public List<Object> getPkIds() {
            return pkIds;
        }

        public Map<String, Object> getExtParam() {
            return extParam;
        }

        public PrintWork.EXP_TYPE getExpType() {
            return expType;
        }

        public void setExpType(PrintWork.EXP_TYPE expType) {
            this.expType = expType;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public Long getPrinterId() {
            return printerId;
        }

        public void setPrinterId(Long printerId) {
            this.printerId = printerId;
        }

        public int getCopyNum() {
            return this.copyNum;
        }

        public void setCopyNum(int copyNum) {
            this.copyNum = copyNum;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setPrintJobs(List<PrintJob> printJobs) {
            this.printJobs = printJobs;
        }

        public void setPkIds(List<Object> pkIds) {
            this.pkIds = pkIds;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public void setExtParam(Map<String, Object> extParam) {
            this.extParam = extParam;
        }

        public String getBtPrinter() {
            return btPrinter;
        }

        public void setBtPrinter(String btPrinter) {
            this.btPrinter = btPrinter;
        }
    }
}
