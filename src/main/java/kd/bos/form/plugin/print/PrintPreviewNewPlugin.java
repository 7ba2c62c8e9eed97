/*
 * Shows a paged image preview of a print task and lets the user send it to a cloud printer. When
 * the form opens, it reads the page count from a distributed cache keyed by the task id, shows
 * page 1 and restores the saved printer and copy count. The page cache holds the task id, page
 * count and current page for the later click handlers. The previous and next buttons load other
 * pages, and the save button stores the printer and copy count per business form. The print button
 * checks the printer, runs the print operation, notifies the parent view and closes; closing the
 * form calls stopPrint for the task.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.business.designer.plugin.PrintResultPlugin;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * 新版的打印预览插件。
 */
public class PrintPreviewNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Cache region whose "<taskId>_imagenum" entry holds the page count that afterCreateNewData
     * reads.
     */
    private static final DistributeSessionlessCache distributeCache = AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion");
    public static final String FORM_ID = "bos_clientpreview";
    // 打印机参数
    public static final String PRINTER = "printer";
    // 打印份数参数
    public static final String COPY_NUM = "copynum";
    // 任务ID
    public static final String TASK_ID = "taskId";
    // 图片导航格式
    private static final String pageNumFormat = "%1$s/%2$s";
    /**
     * Appended to the bizFormId custom param to build the per-user setting key, so form "demo"
     * stores its settings under "demo_printsetting".
     */
    private static final String CONFIG_COMMON_SUFFIX = "_printsetting";
    private static final String PAGENUM_LB = "pagenum_lb";
    private static final String PREV_VT = "prev_vt";
    private static final String NEXT_VT = "next_vt";
    private static final String CLIENT_PRINT = "clientpreview";

    private static final String SAVE_SETTINGS = "savesettings";
    private static final String IMAGE_AP = "imageap";
    private static final String IMAGE_FLEX = "imageflex";
    private static final String CUR_INDEX = "curIndex";
    private static final String ATTACH_NUM = "attachNum";
    public static final String PRINT_JOBS = "printJobs";
    public static final String SHOW_COPY_NUM = "showCopyNum";
    public static final String PK_IDS = "pkIds";

    /**
     * Outer size of the preview box; createImageAp subtracts each padding twice, leaving 552 by
     * 492 pixels for the image.
     */
    private static final int maxWidth = 672;
    private static final int maxHeight = 532;
    private static final int leftPadding = 60;
    private static final int topPadding = 20;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registered so beforeF7Select can limit the printer picker to service type "B".
        BasedataEdit printer = this.getControl(PRINTER);
        printer.addBeforeF7SelectListener(this);
        // Every listed key is handled in click(); "clientprint" is the print button.
        addClickListeners(PREV_VT, NEXT_VT, CLIENT_PRINT, SAVE_SETTINGS, "clientprint");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // 设置打印机和份数是否显示
        Boolean showCopyNum = this.getView().getFormShowParameter().getCustomParam(SHOW_COPY_NUM);
        // The caller must pass showCopyNum as a Boolean, since it is unboxed here.
        if (!showCopyNum) {
            this.getView().setVisible(false, new String[]{"copynumlabelap", "copynumflexap"});
        }

        // 获取taskId
        String taskId = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get(TASK_ID));
        this.getPageCache().put(TASK_ID, taskId);
        // 获取附件数量
        String imageNum = (String)distributeCache.get(taskId + "_imagenum");
        // No cached page count means nothing to preview: the count is set to "0" so getAttachNum
        // can still parse it, and no printer or copy defaults are applied.
        if (imageNum == null) {
            this.getPageCache().put(ATTACH_NUM, "0");
            return;
        }

        int attachNum = Integer.parseInt(imageNum);
        if (attachNum != 0) {
            // 缓存附件数量，翻页时使用
            this.getPageCache().put(ATTACH_NUM, String.valueOf(attachNum));
            // 默认从第一页显示
            int curIndex = 1;
            // 获取打印结果
            Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(getTaskId() + curIndex, 60000L);
            // If page 1 never arrived, CUR_INDEX stays unset and nextPage later treats the current
            // page as 0.
            if (tuple.item2 == null) {
                return;
            }
            // 创建imageAp 并指定宽高
            createImageAp(this.getControl(IMAGE_FLEX), taskId, curIndex, tuple.item2.getExtParam(), maxWidth, maxHeight, leftPadding,
                topPadding);
            // 缓存当前页面的index
            this.getPageCache().put(CUR_INDEX, "1");
            // 设置label 页码标识
            Label label = this.getControl(PAGENUM_LB);
            label.setText(String.format(pageNumFormat, 1, attachNum));

            Map<String, Object> settingMap = getPrintSetting();
            Object printerId = settingMap.get("printerid");
            // A saved printer is restored only if it still loads and its group has service type
            // "B", the same restriction the F7 filter applies.
            if (printerId != null) {
                DynamicObject cloudPrint = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(printerId.toString()), "bos_cloudprintmanage");
                if (cloudPrint != null) {
                    if ("B".equals(cloudPrint.getString("group.servicetype"))) {
                        this.getModel().setValue(PRINTER, settingMap.get("printerid"));
                    }
                }
            }
            // 取设置值
            Object copyNum = settingMap.get("copyNum");
            // A stored copy count is used only when the copy field is visible; otherwise the count
            // is forced to 1.
            if (copyNum != null && showCopyNum) {
                this.getModel().setValue(COPY_NUM, copyNum);
            } else {
                this.getModel().setValue(COPY_NUM, 1);
            }
        } else {
            this.getPageCache().put(ATTACH_NUM, "0");
        }
    }

    /**
     * 根据制定的宽高值创建imageap
     */
    public static void createImageAp(Container container, String taskId, int curIndex, String scaleValue, int maxWidth, int maxHeight, int leftPadding,
        int topPadding) {
        // The same URL pattern is built for every page in getSrcs, so page 2 of task "abc"
        // downloads attachId "abc2".
        String url = String.format("api/print/download.do?attachId=%s", taskId + curIndex);

        // With the defaults this gives 672 - 120 = 552 and 532 - 40 = 492.
        maxWidth = maxWidth - leftPadding * 2;
        maxHeight = maxHeight - topPadding * 2;

        int width = 0;
        int height = 0;
        // The scale is used as width over height. A scale of 2 gives 552 by 276, and 0.5 gives 246
        // by 492. An empty or zero scale leaves the image at 0px by 0px. A non-numeric scale
        // throws NumberFormatException from parseDouble.
        if (!StringUtils.isEmpty(scaleValue)) {
            double scale = Double.parseDouble(scaleValue);
            if (scale != 0) {
                // 按宽高比计算尺寸，维持图片宽高比
                if (scale > 1) {
                    height = (int)(maxWidth / scale);
                    width = maxWidth;
                } else {
                    width = (int)(maxHeight * scale);
                    height = maxHeight;
                }
            }
        }
        // 创建imageap控件
        ImageAp imageAp = new ImageAp();
        imageAp.setKey(IMAGE_AP);
        imageAp.setImageKey(url);
        imageAp.setWidth(new LocaleString(width + "px"));
        imageAp.setHeight(new LocaleString(height + "px"));
        imageAp.setClickable(true);
        // The old image is removed first so the container keeps one control under the imageap key
        // when paging.
        container.deleteControls(IMAGE_AP);
        container.addControls(Collections.singletonList(imageAp.createControl()));
    }

    /**
     * 自定义图片显示控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The image control is added at runtime, so its key is bound here to an Image with this
        // plugin as click listener; clicks then reach click() with key imageap.
        if (IMAGE_AP.equals(e.getKey())) {
            Image image = new Image();
            image.setKey(IMAGE_AP);
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    private Map<String, Object> getPrintSetting() {
        // 获取个人配置
        String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), this.getSettingKey());
        if (settingData != null) {
            // Settings are stored as JSON; when none exist an empty HashMap is returned, which
            // click() can still add entries to before saving.
            return SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return new HashMap<>(0);
    }

    private String getSettingKey() {
        return this.getView().getFormShowParameter().getCustomParam("bizFormId") + CONFIG_COMMON_SUFFIX;
    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        if (NEXT_VT.equals(key)) {
            // nextPage caps the page at the cached count, so clicking next on the last page
            // reloads that page.
            viewImage(nextPage(getAttachNum()));
        } else if (PREV_VT.equals(key)) {
            viewImage(prePage());
        } else if (SAVE_SETTINGS.equals(key)) {
            if (!this.validateSettings()) {
                return;
            }
            // 保存用户配置
            Integer copyNum = (Integer)this.getModel().getValue(COPY_NUM);
            DynamicObject printer = (DynamicObject)this.getModel().getValue(PRINTER);
            // The stored map is updated rather than replaced, so keys this form does not edit,
            // such as printlang, are kept.
            Map<String, Object> settingMap = getPrintSetting();
            if (copyNum != null) {
                settingMap.put("copyNum", copyNum);
            }
            Object printerId = null;
            if (printer != null) {
                printerId = printer.getPkValue();
            }
            settingMap.put("printerid", printerId);
            // The setting is stored for the current user only, under the key from getSettingKey.
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), this.getSettingKey(), SerializationUtils.toJsonString(settingMap));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PrintPreviewNewPlugin_0", "bos-noteprint"));
        } else if (IMAGE_AP.equals(key)) {
            // The picture viewer takes a 0-based index, while CUR_INDEX is 1-based.
            PrintResultPlugin.showPictureView(this.getView(), this.getSrcs(), Integer.parseInt(this.getPageCache().get(CUR_INDEX)) - 1);
        } else if ("clientprint".equals(key)) {
            if (!this.validateSettings()) {
                return;
            }

            PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();

            DynamicObject printer = (DynamicObject)this.getModel().getValue(PRINTER);
            if (printer == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
                return;
            }
            // The printer's primary key is expected to be a Long.
            param.setPrinterId((Long)printer.getPkValue());
            // 校验打印机状态
            PrintClientUtil.CloudPrinter cloudPrint;
            // The printer id must resolve to a cloud printer before its status can be asked from
            // the print client.
            if (param.getPrinterId() == null || (cloudPrint = PrintClientUtil.getCloudPrinter(param.getPrinterId())) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
                return;
            } else {
                PrintClientUtil.PrinterStatus printerStatus =
                    PrintClientUtil.printerStatus(cloudPrint.getServiceN(), cloudPrint.getPrinterName(), cloudPrint.getServiceType());
                // Offline and busy printers stop the print with a tip; any other status goes on.
                if (printerStatus == PrintClientUtil.PrinterStatus.offline) {
                    this.getView().showTipNotification(ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint"));
                    return;
                } else if (printerStatus == PrintClientUtil.PrinterStatus.busy) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前打印机繁忙，请稍后再试。", "ClientPreview_9", "bos-noteprint"));
                    return;
                }
            }

            // Record ids are optional; without them the print count update after printing is
            // skipped.
            List<Object> pkIds = this.getView().getFormShowParameter().getCustomParam(PK_IDS);
            if (pkIds != null) {
                param.setPkIds(pkIds);
            }

            // A saved printlang setting overrides the request language; a blank one keeps the
            // request language.
            String curLang = RequestContext.get().getLang().toString();
            String printLangStr = (String)getPrintSetting().get("printlang");
            if (StringUtils.isNotBlank(printLangStr)) {
                curLang = printLangStr;
            }
            param.setLang(curLang);

            Object printJobs = this.getView().getFormShowParameter().getCustomParam(PRINT_JOBS);
            if (printJobs != null) {
                // Print jobs arrive as a JSON string and are parsed into a PrintJob list.
                param.setPrintJobs(SerializationUtils.<PrintJob>fromJsonStringToList(printJobs.toString(), PrintJob.class));
            }
            String bizFormId = this.getView().getFormShowParameter().getCustomParam("bizFormId");
            param.setFormId(bizFormId);

            Object copyNum = this.getModel().getValue(COPY_NUM);
            // An empty copy field prints one copy; validateSettings has already kept any entered
            // count within 1 to 100.
            if (copyNum == null) {
                param.setCopyNum(1);
            } else {
                param.setCopyNum(Integer.parseInt(copyNum.toString()));
            }
            // 扩展参数
            Object extParam = this.getView().getFormShowParameter().getCustomParam("extParam");
            // Extra parameters arrive as a JSON object string and are passed on as a map.
            if (StringUtils.isNotBlank(extParam)) {
                Map<String, Object> extParamMap = SerializationUtils.fromJsonString((String)extParam, Map.class);
                param.setExtParam(extParamMap);
            }
            OperationResult operationResult = PrintOperationHelper.doPrintOperation(this.getView(), param);
            // A failed result shows nothing here. On success the message goes to the parent view,
            // which is fetched without plugins and then sent to the client, and this form closes.
            // The print count update and the log run after that.
            if (operationResult.isSuccess()) {
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                parentView.showSuccessNotification(operationResult.getMessage());
                this.getView().sendFormAction(parentView);
                this.getView().close();

                // 更新打印次数字段
                if (pkIds != null) {
                    // The ids are passed as a new ArrayList rather than the list from the show
                    // parameter.
                    PrintOperationHelper.updatePrintCountField(bizFormId, new ArrayList<>(pkIds));
                }

                // 记录打印日志
                FormService formService = ServiceFactory.getService(FormService.class);
                String appId = formService.getAppId(bizFormId);
                // The log records this preview form id together with the business form and its
                // app.
                PrintOpLogUtils.addLog(appId, FORM_ID, bizFormId, PrintOpLogMsgEnum.PRINT_SUCEESS);
            }
        }
    }

    /** 校验页面设置值 */
    private boolean validateSettings() {
        // A printer must be chosen both to save settings and to print.
        Object value = this.getModel().getValue(PRINTER);
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
            return false;
        }
        Integer copyNum = (Integer)this.getModel().getValue(COPY_NUM);
        // Copies must be between 1 and 100 inclusive. An empty copy field passes: saving keeps the
        // stored count and printing sends one copy.
        if (copyNum != null && (copyNum > 100 || copyNum < 1)) {
            this.getView().showTipNotification(ResManager.loadKDString("份数超出最大范围[1,100]。", "PrintPreviewNewPlugin_1", "bos-noteprint"));
            return false;
        }
        return true;
    }

    /** 预览指定的页 */
    private void viewImage(final int curIndex) {
        Label label = this.getControl(PAGENUM_LB);
        final int attachNum = this.getAttachNum();
        // 获取指定页的打印结果
        Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(getTaskId() + curIndex, 5000L);
        if (tuple.item2 != null) {
            createImageAp(this.getControl(IMAGE_FLEX), this.getTaskId(), curIndex, tuple.item2.getExtParam(), maxWidth, maxHeight, leftPadding,
                topPadding);
            // 设置label 页码标识
            label.setText(String.format(pageNumFormat, curIndex, attachNum));
            // Stored only after the image is built, so the page cache always names the page being
            // shown.
            this.getPageCache().put(CUR_INDEX, Integer.toString(curIndex));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭页面时，清理任务
        BosPrintService service = ServiceFactory.getService(BosPrintService.class);
        // The task id comes from the page cache and is stopped whether or not anything was
        // printed.
        service.stopPrint(String.valueOf(this.getTaskId()));
    }

    private String getTaskId() {
        return this.getPageCache().get(TASK_ID);
    }

    private int getAttachNum() {
        // afterCreateNewData writes ATTACH_NUM on every path that completes, so this parse finds a
        // number.
        return Integer.parseInt(this.getPageCache().get(ATTACH_NUM));
    }

    private String[] getSrcs() {
        int attachNum = this.getAttachNum();
        String[] srcs = new String[attachNum];
        String taskId = this.getTaskId();
        for (int i = 0; i < attachNum; i++) {
            // Uses the same 1-based ids as createImageAp; three pages of task "abc" give "abc1",
            // "abc2" and "abc3".
            srcs[i] = String.format("api/print/download.do?attachId=%s", taskId + (i + 1));
        }
        return srcs;
    }

    /**
     * 下一页
     */
    private int nextPage(int size) {
        String index = this.getPageCache().get(CUR_INDEX);
        if (index == null) {
            index = "0";
        }
        int curIndex = Integer.parseInt(index);
        // The page never passes the count: with 3 pages, page 2 becomes 3 and page 3 stays 3. A
        // missing index counts as 0, so next goes to page 1 when any page exists.
        if (curIndex < size) {
            curIndex += 1;
        }
        return curIndex;
    }

    /**
     * 前一页
     */
    private int prePage() {
        String index = this.getPageCache().get(CUR_INDEX);
        if (index == null) {
            index = "0";
        }
        int curIndex = Integer.parseInt(index);
        // The page never drops below 1, so page 1 stays 1. A missing index counts as 0 and is
        // returned unchanged.
        if (curIndex > 1) {
            curIndex -= 1;
        }
        return curIndex;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        if (PRINTER.equals(property.getName())) {
            // 限定打印机服务类型为B
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // 属性过滤
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // The list shows only printers whose group service type is "B" and which pass the
            // organisation's base data filter for the current org. The tree of groups is also
            // limited to service type "B", matching the check in afterCreateNewData.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage", RequestContext.get().getOrgId());
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("group.servicetype", "=", "B"));
            qFilters.add(orgFilter);
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("servicetype", "=", "B"));
        }
    }
}
