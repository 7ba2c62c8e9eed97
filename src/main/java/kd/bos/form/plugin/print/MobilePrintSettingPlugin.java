/*
 * Drives a mobile print-settings form for one entity: on creation it restores the user's saved
 * settings (or a managed default template), fills the template combo from page-cached template
 * lists, limits the print modes when Bluetooth printing is off, and pre-selects the only service
 * point or printer. Printing saves the settings and invokes the parent form's "print" operation.
 * In Bluetooth mode it then reads each attachment of the print task and sends it hex-encoded to
 * the client by a client command. Finding a Bluetooth device takes a round trip: openBluetooth
 * asks the client, customEvent receives the device list, showBlueToothPrinterList opens a floating
 * picker, and closedCallBack stores the chosen name and device code. The page cache carries state
 * between requests: taskId, deviceCode, the device list JSON and two template lists.
 */
package kd.bos.form.plugin.print;

import com.kingdee.bos.ctrl.common.util.StreamUtil;
import java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.ILoginUserService;
import kd.bos.login.service.dto.AppType;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.utils.HexUtil;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

/**
 * 移动端打印设置插件
 */
public class MobilePrintSettingPlugin extends AbstractFormPlugin implements ClickListener , BeforeF7SelectListener, IConfirmCallBack {

    private static final String TEMPLATE = "template";   //模板
    private static final String DEFAULTPRINTER = "defaultprinter";  //打印机
    public static final String ESC_TPRINTER = "escprinter";
    private static final String ENTITYID = "entityid";
    private static final String PRINTSERVICEID = "printserviceid";  //服务点
    private static final String SERVICEID = "serviceid";  //服务点
    public static final String PRINT_MODEL = "printmodel";
    /**
     * Value of the printmodel combo that means Bluetooth printing; "0" is the cloud-print value
     * (see afterCreateNewData).
     */
    private static final String BLUE_TOOTH_PRINT = "1";
    /**
     * Page-cache key for the template list used in cloud mode; getTemplates stores the normal
     * templates merged with the Bluetooth ones under it.
     */
    private static final String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY";
    /**
     * Page-cache key for the Bluetooth-only template list.
     */
    private static final String BLUETOOTH_TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY_1";
    private static final String IMAGE_AP="imageap";
    private static final String DEFAULT_IMAGE="defaultimage";//默认图片
    /**
     * Size limits passed to createImageAp when the preview image of the first print attachment is
     * built.
     */
    private static final int maxWidth=340;
    private static final int maxHeight=344;
    /**
     * Callback id that confirmCallBack answers by opening Bluetooth again.
     */
    private static final String CONNECT_BLUE_TOOTH = "connectBluetooth";
    public static final String OPEN_BLUE_TOOTH = "openBluetooth";
    /**
     * Page-cache key holding the last device list as JSON, so a later tap on the printer label can
     * reuse it instead of scanning again.
     */
    public static final String DEVICE_LIST = "deviceList";
    /**
     * Action id of the close callback from the Bluetooth printer picker.
     */
    private static final String BLUETOOTH_PRINTER_LIST ="bluetoothPrinterList";

    private static Log log = LogFactory.getLog(MobilePrintSettingPlugin.class);

    /**
     * Lets beforeF7Select filter or cancel the printer and service-point pickers, and routes the
     * buttons and the Bluetooth printer label and area to click; the null checks let a layout
     * without either picker still open.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit printerBsd = getView().getControl(DEFAULTPRINTER);
        if (printerBsd != null) {
            printerBsd.addBeforeF7SelectListener(this);
        }
        BasedataEdit serviceBsd = getView().getControl(PRINTSERVICEID);
        if (serviceBsd != null)
            serviceBsd.addBeforeF7SelectListener(this);
        addClickListeners("btnok", "btncancel", "btprint", "esclabel", "escvectorap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The placeholder image stays visible until a preview attachment is found.
        Image defaultImage=this.getControl(DEFAULT_IMAGE);
        defaultImage.setUrl("/images/mobile/emotion/pt_nodata_184_104.png");
        Object taskObj = this.getView().getFormShowParameter().getCustomParams().get("taskId");
        String taskId;
        if(taskObj !=null && StringUtils.isNotBlank((taskId= taskObj.toString()))){
            this.getPageCache().put("taskId",taskId);
            // Attachment ids are the task id with a 1-based page index appended, so for task "abc"
            // the first page is looked up as "abc1".
            int curIndex = 1;
            Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(taskId + curIndex, 5000L);
            // Only a returned attachment replaces the placeholder and the "nodata" control with
            // the preview; otherwise the form keeps its empty state.
            if (tuple.item2 != null) {
                this.getView().setVisible(false,new String[]{DEFAULT_IMAGE});
                PrintPreviewNewPlugin.createImageAp(this.getControl("imageflex") , taskId, curIndex,tuple.item2.getExtParam(),maxWidth,maxHeight,0,0);
                this.getView().setVisible(false,new String[]{"nodata"});
            }
        }
        String entityFormId = this.getView().getFormShowParameter().getCustomParam(ENTITYID);
        String settingData = this.getSettingData();
        // Saved settings take priority; the managed default template is used only when this user
        // has nothing saved for the entity.
        if (StringUtils.isNotBlank(settingData)) {
            this.initSetting(settingData);
        } else {
            String defaultTemplateId = PrintSettingPlugin.getManageDefaultTemplateId(entityFormId);
            if (StringUtils.isNotBlank(defaultTemplateId)) {
                this.getModel().setValue(TEMPLATE, defaultTemplateId);
            }
        }
        //获取当前应用
        String appId = getView().getFormShowParameter().getAppId();
        // This must run after initSetting, because getTemplates picks the Bluetooth or the normal
        // list by the print mode that initSetting has just restored.
        Map<String, String> printTpls = this.getTemplates(entityFormId, appId);
        createTemplateComboEdit(printTpls);

        try {
            // Any failure while reading the app type or the system parameter is only logged, so
            // the form still opens with every print mode offered.
            AppType appType = ServiceFactory.getService(ILoginUserService.class).getAppTypeFromSession(RequestContext.get().getGlobalSessionId());
            Map<String, String> customParam = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
            String openMobileBlueTooth = customParam.get("BOS_MOBILE_BLUETOOTH_PRINT");
            // Unless the parameter is exactly "true" or the session's app type is WeCom, the mode
            // combo is cut down to the single cloud-print item "0" and the mode is forced to it.
            if (!"true".equals(openMobileBlueTooth) && appType != AppType.WeCom) {
                // 未开启蓝牙打印时，打印方式只保留云打印
                ComboEdit comboEdit = getView().getControl(PRINT_MODEL);
                List<ComboItem> comboItems = new ArrayList<>(1);
                ComboItem item = new ComboItem();
                item.setValue("0");
                item.setCaption(new LocaleString(ResManager.loadKDString("云打印", "MobilePrintSettingPlugin_15", "bos-noteprint")));
                comboItems.add(item);
                comboEdit.setComboItems(comboItems);
                this.getModel().setValue(PRINT_MODEL, "0");
            }
        }catch (Exception exp){
            log.warn(exp);
        }
        //只有一个时，默认服务点、打印机
        DynamicObject[] printServices = this.getPrintServices();
        if (printServices.length == 1) {
            this.getModel().setValue(PRINTSERVICEID, printServices[0].get("id"));
        }
        DynamicObject[] printPrinter = this.getPrintPrinter();
        if (printPrinter.length == 1) {
            this.getModel().setValue(DEFAULTPRINTER, printPrinter[0].get("id"));
        }
    }

    /**
     * Rebuilds the template combo with the template id as value and the name as caption; a null or
     * empty map leaves the current items unchanged.
     */
    private void createTemplateComboEdit(Map<String, String> printTpls) {
        if (printTpls == null || printTpls.size() == 0) {
            return;
        }
        ComboEdit comboEdit = getView().getControl(TEMPLATE);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (Map.Entry<String, String> entry: printTpls.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * A null or non-matching mode value counts as cloud printing.
     */
    private boolean isBluetoothPrint() {
        return BLUE_TOOTH_PRINT.equals(this.getModel().getValue(PRINT_MODEL));
    }

    /**
     * The preview image is added at run time under the key imageap, so the framework asks the
     * plugin for its control; this supplies an Image bound to this plugin's click handler, which
     * makes a tap on the preview reach the IMAGE_AP branch in click.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (IMAGE_AP.equals(e.getKey())) {
            Image image = new Image();
            image.setKey(IMAGE_AP);
            image.setView(getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    /**
     * Reads the JSON saved by saveSetting under "<entityid>_printsetting" for the current user;
     * Long.parseLong throws if the user id is not numeric.
     */
    private String getSettingData() {
        String entityFormId = this.getView().getFormShowParameter().getCustomParam(ENTITYID);
        String userId = RequestContext.get().getUserId();
        String key = entityFormId + "_printsetting";
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        return settingData;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        switch (controlKey) {
            // OK persists the current choices before closing; cancel closes without saving.
            case "btnok":
                saveSetting();
                this.getView().close();
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "btprint":
                OperationResult result = this.doPrint();
                if (result == null || !result.isSuccess()) return;
                break;
            // Previews the first attachment of the last task stored in the page cache (task id
            // plus "1"), using the same session-encrypted download URL for download, preview and
            // the URL list.
            case IMAGE_AP:
                String taskId=this.getView().getPageCache().get("taskId");
                String attachId=taskId+1;
                String downloadUrl = UrlService.getDomainContextUrl() + "/print/download.do?attachId=%s&isMobile=true";
                downloadUrl = EncreptSessionUtils.encryptSession(String.format(downloadUrl,attachId));
                Map<String, Object> fileParam = new HashMap<>(8);
                String src = downloadUrl;
                fileParam.put("fileId","rc-upload-" + attachId);
                fileParam.put("fileExt","png");
                fileParam.put("downloadUrl",src);
                fileParam.put("previewUrl",src);
                fileParam.put("urlList",new String[]{src});
                this.getView().previewAttachment(fileParam);
                break;
            // A cached device list is shown again at once; without one the client is asked to open
            // Bluetooth, and its answer arrives in customEvent.
            case "esclabel":
            case "escvectorap":
                String deviceList = getPageCache().get(DEVICE_LIST);
                if (StringUtils.isNotBlank(deviceList)) {
                    showBlueToothPrinterList(SerializationUtils.fromJsonStringToList(deviceList, Map.class));
                } else{
                    openBluetooth();
                }
                break;
            default:
                break;
        }
    }

    private OperationResult doPrint() {
        // Settings are saved before validation, so the current choices persist even when a check
        // below stops the print.
        this.saveSetting();
        Object printerObj = this.getModel().getValue(DEFAULTPRINTER);
        Object templateObj = this.getModel().getValue(TEMPLATE);
        Object serviceObj = this.getModel().getValue(PRINTSERVICEID);
        Object printModelObj = this.getModel().getValue(PRINT_MODEL);
        if (StringUtils.isBlank(printModelObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择打印方式。", "MobilePrintSettingPlugin_8", "bos-noteprint"));
            return null;
        }
        if (StringUtils.isBlank(templateObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择默认模板。", "MobilePrintSettingPlugin_9", "bos-noteprint"));
            return null;
        }
        // The service point and the cloud printer are required only outside Bluetooth mode.
        if (!BLUE_TOOTH_PRINT.equals(printModelObj) && StringUtils.isBlank(serviceObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择办公点。", "MobilePrintSettingPlugin_10", "bos-noteprint"));
            return null;
        }
        if (!BLUE_TOOTH_PRINT.equals(printModelObj) && printerObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择打印机。", "MobilePrintSettingPlugin_11", "bos-noteprint"));
            return null;
        }
        IFormView parentView = getParentView();
        OperateOption option = OperateOption.create();
        // 蓝牙打印参数处理
        boolean bluetoothPrint = isBluetoothPrint();
        String deviceCode = null;
        Object deviceName = null;
        if (bluetoothPrint) {
            deviceCode = getPageCache().get("deviceCode");
            // Because of the short-circuit, deviceName is read from the model only when no device
            // code is cached; with a cached code it stays null and sendPayload gets "" as the
            // name.
            if (StringUtils.isBlank(deviceCode) && StringUtils.isBlank((deviceName = getModel().getValue(ESC_TPRINTER)))) {
                getView().showTipNotification(ResManager.loadKDString("请选择蓝牙打印机。", "MobilePrintSettingPlugin_5", "bos-noteprint"));
                return null;
            }
        }
        // The flag is set for every print, cloud prints included.
        option.setVariableValue("AllowBlueMobilePrint", "true");
        OperationResult result = parentView.invokeOperation("print", option);
        // The task id in the operation's custom data is what sendPayload needs to find the
        // generated files.
        String taskId = result.getCustomData().get("taskId");
        if (bluetoothPrint && StringUtils.isNotBlank(taskId)) {
            sendPayload(taskId, deviceCode, deviceName == null ? "" : deviceName.toString());
        }
        // Sends the parent view's pending actions in this response so the client sees what the
        // print operation changed there.
        this.getView().sendFormAction(parentView);
        return result;
    }

    /**
     * Asks the client to send one hex payload to the device; the client's reply is handled by the
     * "bluetoothPrintData" branch of customEvent.
     */
    private void bluetoothPrintData(String payload, String deviceCode, String deviceName) {
        Map<String, Object> parameter = new HashMap<>(2);
        parameter.put("method", "bluetoothPrintData");
        HashMap<Object, Object> argsMap = new HashMap<>(1);
        argsMap.put("payload", payload);
        argsMap.put("deviceCode", deviceCode);
        argsMap.put("deviceName", deviceName);
        parameter.put("args", argsMap);
        getView().executeClientCommand("callYZJApi", new Object[]{ parameter });
    }

    /**
     * Each attachment is read fully into memory and sent as its own client command; empty files
     * are skipped, and a failure on one attachment is logged while the loop goes on with the next.
     */
    private void sendPayload(String taskId, String deviceCode, String deviceName) {
        PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
        Iterator<PrtTaskResult.Attach> attachIterator = prtResult.getAttach().iterator();
        while(attachIterator.hasNext()) {
            PrtTaskResult.Attach attach = attachIterator.next();
            String filePath = attach.getFilePath();
            try(ByteArrayOutputStream baos = new ByteArrayOutputStream();){
                try (InputStream inputStream = PrintFileUtil.getFileInputStream(filePath, prtResult.getDiskType());){
                    StreamUtil.copy(inputStream, baos, 1024);
                    StreamUtil.closeStream(inputStream);
                    byte[] bytes = baos.toByteArray();
                    if (bytes.length > 0) {
                        bluetoothPrintData(HexUtil.encodeHexStr(bytes), deviceCode, deviceName);
                    }
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    /**
     * Falls back to looking the parent up by its page id without plugins, both when getParentView
     * returns null and when it throws.
     */
    private IFormView getParentView() {
        try {
            //根据父视图ID获取对象可能抛出缓存不存在异常，因此必须进行异常捕获
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            }
            return parentView;
        } catch (Throwable e) {
            //异常就根据父页面的PageID取
            return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A new printer reloads its record from the cache and moves the service point to that
        // printer's group_id, so the two stay consistent.
        if (DEFAULTPRINTER.equals(propertyName)) {
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                if (newValue != null) {
                    DynamicObject dynamicObject = (DynamicObject) newValue;
                    dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "bos_cloudprintmanage");
                    this.getModel().setValue(PRINTSERVICEID, dynamicObject.get("group_id"));//修改服务点
                }
            }
        } else if (PRINTSERVICEID.equals(propertyName)) {
            // Only a change away from an earlier service point clears the printer; a first
            // assignment (old value null) keeps the printer already chosen.
            if (changeSet != null && changeSet.length > 0 && changeSet[0].getOldValue() != null) {
                this.getModel().setValue(DEFAULTPRINTER, null);
            }
        } else if (TEMPLATE.equals(propertyName)) {
            // Choosing a template runs a "clientpreview" on the parent for the parent's current
            // record and shows the first page of the result.
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                if (newValue != null) {
                    //显示模板预览图
                    IFormView parentView = this.getParentView();
                    Map<String,Object> customParams=parentView.getFormShowParameter().getCustomParams();
                    // These parameters are written into the parent's show parameters for this
                    // preview only and taken off once it has returned.
                    customParams.put("SKIP_VALIDATE", "true");//设置为跳过校验
                    customParams.put("SPECIFY_TEMPLATE", newValue);//指定模板
                    //指定供预览的数据ID
                    Object pkValue = this.getParentView().getModel().getDataEntity().getPkValue();
                    customParams.put("SPECIFY_PKID", pkValue);
                    try {
                        OperationResult operationResult = parentView.invokeOperation("clientpreview");
                        Map<String, String> customData = operationResult.getCustomData();
                        String taskId = customData.get("taskId");
                        if (taskId != null) {
                            int curIndex = 1;
                            Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(taskId + curIndex, 5000L);
                            if (tuple.item2 != null) {
                                this.getView().setVisible(false,new String[]{DEFAULT_IMAGE});
                                PrintPreviewNewPlugin.createImageAp(this.getControl("imageflex"), taskId, curIndex, tuple.item2.getExtParam(),maxWidth,maxHeight,0,0);
                                this.getView().setVisible(false,new String[]{"nodata"});
                            }
                            // Stored so that a tap on the preview image in click can rebuild the
                            // attachment id.
                            this.getPageCache().put("taskId", taskId);
                        }
                    }catch (Exception exp){
                        // On failure the dynamic preview image is removed and the placeholder
                        // shown again, so no stale preview of another template remains.
                        log.error(exp);
                        ((Container)this.getControl("imageflex")).deleteControls(new String[]{IMAGE_AP});
                        this.getView().setVisible(true,new String[]{DEFAULT_IMAGE});
                    } finally {
                        customParams.keySet().removeAll(Arrays.asList("SKIP_VALIDATE", "SPECIFY_TEMPLATE", "SPECIFY_PKID"));
                    }
                }
            }
        } else if (PRINT_MODEL.equals(propertyName)) {
            // Each print mode has its own template list, so switching mode rebuilds the combo,
            // mostly from the page cache.
            Map<String, String> printTpls = this.getTemplates(this.getView().getFormShowParameter().getCustomParam(ENTITYID), getView().getFormShowParameter().getAppId());
            createTemplateComboEdit(printTpls);
        }
    }


    /**
     * Asks the client to open Bluetooth with empty arguments; the result comes back to customEvent
     * under the event name openBluetooth.
     */
    private void openBluetooth() {
        Map<String, Object> parameter = new HashMap<>(2);
        parameter.put("method", OPEN_BLUE_TOOTH);
        parameter.put("args", new HashMap<>(0));
        getView().executeClientCommand("callYZJApi", new Object[]{ parameter });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The cast assumes both pickers are mobile lists; both open in the middle position.
        MobileListShowParameter para = (MobileListShowParameter) evt.getFormShowParameter();
        para.setPosition(MobileFormPosition.Middle);
        if ("bos_cloudprintmanage".equalsIgnoreCase(para.getBillFormId())) {
            // The printer list is filtered by the chosen service point and by the base-data filter
            // for the current organisation only when a service point has been chosen.
            Object serviceObj = this.getModel().getValue(PRINTSERVICEID);
            if (serviceObj != null) {
                List<QFilter> filters = new ArrayList<>();
                //服务点过滤条件
                QFilter filter = new QFilter("group", "=", ((DynamicObject) serviceObj).getPkValue());
                filters.add(filter);
                //打印机的使用组织，根据当前组织过滤
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage", RequestContext.get().getOrgId());
                filters.add(orgFilter);
                ListFilterParameter listFilterParameter = new ListFilterParameter(filters, null);
                para.setListFilterParameter(listFilterParameter);
                // The count comes from all enabled printers, not from the filtered list; exactly
                // one or none cancels the picker with a message.
                DynamicObject[] printPrinter = this.getPrintPrinter();
                if (printPrinter.length == 1) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("当前只有一个打印机。", "MobilePrintSettingPlugin_0", "bos-noteprint"));
                    evt.setCancel(true);
                }
                if (printPrinter.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前无打印机。", "MobilePrintSettingPlugin_1", "bos-noteprint"));
                    evt.setCancel(true);
                }
            }
        }

        if ("bos_cloudprintservice".equalsIgnoreCase(para.getBillFormId())) {
            // The service-point picker is likewise cancelled when there is exactly one enabled
            // service point or none.
            DynamicObject[] printServices = this.getPrintServices();
            if (printServices.length == 1) {
                this.getView().showSuccessNotification(ResManager.loadKDString("当前只有一个办公点。", "MobilePrintSettingPlugin_3", "bos-noteprint"));
                evt.setCancel(true);
            }
            if (printServices.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前无办公点。", "MobilePrintSettingPlugin_4", "bos-noteprint"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer to the connectBluetooth message opens Bluetooth again; other
        // confirmations just pass to the base class.
        if (CONNECT_BLUE_TOOTH.equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
           openBluetooth();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The picker returns a map with "Name" and "Code"; null means it was closed without a
        // choice, and the current printer is kept.
        if (BLUETOOTH_PRINTER_LIST.equals(event.getActionId())) {
            Map<String, String> printer = (Map<String, String>)event.getReturnData();
            if (printer != null) {
                String name = printer.get("Name");
                String deviceCode = printer.get("Code");
                escLabelSetText(name);
                this.getModel().setValue(ESC_TPRINTER, name);
                // The device code lives only in the page cache; doPrint and the matching in
                // showBlueToothPrinterList rely on it.
                getPageCache().put("deviceCode", deviceCode);
                this.getView().updateView(ESC_TPRINTER);
            }
        }
    }

    /**
     * A blank name shows the "please select" caption; each branch applies its own fixed
     * custom-style string to the label.
     */
    private void escLabelSetText(String name) {
        Label escLabel = getView().getControl("esclabel");
        String color;
        if (StringUtils.isBlank(name)) {
            name = ResManager.loadKDString("请选择", "MobilePrintSettingPlugin_7", "bos-noteprint");
            color = "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQge1xuwqDCoGNvbG9yOiNjY2NjY2MgIWltcG9ydGFudDtcbsKgfSJ9";
        } else {
            color = "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQge1xuwqDCoGNvbG9yOnJnYigxMTksIDExOSwgMTE5KSAhaW1wb3J0YW50O1xuwqB9In0=";
        }
        escLabel.setText(name);
        escLabel.setCustomeStyles(color);
        // Sends the label's new styles to the client as its cstyles metadata.
        getView().updateControlMetadata("esclabel", Collections.singletonMap("cstyles",escLabel.getCustomeStyles()));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        final String eventName = e.getEventName();
        // 打开蓝牙
        if (OPEN_BLUE_TOOTH.equals(eventName)) {
            String eventArgs = e.getEventArgs();
            if (eventArgs != null) {
                Map<String, Object> resultMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
                if (resultMap != null) {
                    Object success = resultMap.get("success");
                    if (success != null) {
                        // 提示打开异常数据
                        if (!Boolean.parseBoolean(success.toString())) {
                            Map<String, Object> errData = (Map<String, Object>)resultMap.get("data");
                            if (errData != null) {
                                showErrorMsg(errData.get("errCode"));
                            }
                        } else {
                            // 蓝牙打印机列表展示
                            List<Map<String, String>> devices = (List<Map<String, String>>)resultMap.get("data");
                            if (devices != null) {
                                showBlueToothPrinterList(devices);
                            }
                        }
                    }
                }
            }

        } else if ("bluetoothPrintData".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            Object success = null;
            if (eventArgs != null) {
                Map<String, Object> resultMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
                if (resultMap != null && (success = resultMap.get("success")) != null && !Boolean.parseBoolean(success.toString())) {
                    Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
                    if (data != null) {
                        showErrorMsg(data.get("errCode"));
                    }
                } else if (Boolean.parseBoolean(String.valueOf(success))) {
                    String message = ResManager.loadKDString("打印请求发送成功。", "Print_7", "bos-noteprint");
                    getView().showSuccessNotification(message);
                }
            }
        }
    }

    /**
     * A missing code becomes "-1" and reaches the default branch; every branch clears the current
     * Bluetooth printer, so the user must pick the device again.
     */
    private void showErrorMsg(Object errCode) {
        if (errCode == null) {
            errCode = "-1";
        }
        switch (errCode.toString()) {
            case "10000":
                getView().showTipNotification(ResManager.loadKDString("未初始化蓝牙适配器。", "MobilePrintSettingPlugin_12", "bos-noteprint"));
                clearCurrentPrinter();
                break;
            case "10001":
            case "10002":
                getView().showTipNotification(ResManager.loadKDString("请在手机设置中开启企业微信的蓝牙访问。", "MobilePrintSettingPlugin_13", "bos-noteprint"));
                clearCurrentPrinter();
                break;

            case "10003":
            case "10004":
            case "10005":
            case "10006":
            default:
                getView().showTipNotification(ResManager.loadKDString("蓝牙打印机已断开，请重新连接。", "MobilePrintSettingPlugin_14", "bos-noteprint"));
                clearCurrentPrinter();
                break;
        }
    }

    /**
     * 清理当前选择的打印机
     */
    private void clearCurrentPrinter() {
        // The name is read before it is cleared so that matching entries can be dropped from the
        // cached device list; a null name is compared as the string "null".
        Object escPrinter = this.getModel().getValue(ESC_TPRINTER);
        this.getModel().setValue(ESC_TPRINTER, null);
        getPageCache().remove("deviceCode");
        escLabelSetText(null);
        String deviceList = getPageCache().get(DEVICE_LIST);
        if (StringUtils.isNotBlank(deviceList)) {
            List<Map<String, String>> devices = SerializationUtils.fromJsonStringToList(deviceList, Map.class);
            // Removing the lost device means the next tap on the label shows the list without it.
            devices.removeIf(next -> next != null && StringUtils.equals(next.get("Name"), String.valueOf(escPrinter)));
            getPageCache().put(DEVICE_LIST, SerializationUtils.toJsonString(devices));
        }
    }

    private void showBlueToothPrinterList(List<Map<String, String>> devices) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("bos_mobileblueprinter");
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setCustomParam("rows", devices);
        // The list is cached as JSON before the loop, so the cache still holds the matched device
        // although the loop removes it from this list.
        getPageCache().put(DEVICE_LIST, SerializationUtils.toJsonString(devices));
        Object escPrinter = this.getModel().getValue(ESC_TPRINTER);
        if (escPrinter != null) {
            for (Iterator<Map<String, String>> iterator = devices.iterator(); iterator.hasNext(); ) {
                Map<String, String> selectRow = iterator.next();
                String deviceCode;
                // 有设备编码时按编码匹配，这样能保证原有设备改名后依然能选中；否则按名称匹配
                if ((deviceCode = getPageCache().get("deviceCode")) != null
                        ? StringUtils.equals(deviceCode, selectRow.get("Code"))
                        : StringUtils.equals(escPrinter.toString(), selectRow.get("Name"))) {
                    Map<String, String> row = new HashMap<>(2);
                    String name = selectRow.get("Name");
                    if (name != null) {
                        row.put("Name", name);
                    }
                    String code = selectRow.get("Code");
                    if (code!= null) {
                        row.put("Code", code);
                    }
                    mobileFormShowParameter.setCustomParam("selectedRow", row);
                    iterator.remove();
                    break;
                }
            }
        }
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, BLUETOOTH_PRINTER_LIST));
        getView().showForm(mobileFormShowParameter);
    }

    /**
     * 初始化打印选项设置
     * @param settingData 选项设置
     */
    private void initSetting(String settingData) {
        // Restores in order template, service point, mode and then printer, because
        // isBluetoothPrint reads the mode just set.
        Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
        Object templateId = jsonData.get("templateid");
        Object printerId = jsonData.get("printerid");
        this.getModel().setValue(TEMPLATE, templateId);
        this.getModel().setValue(PRINTSERVICEID, jsonData.get(SERVICEID));
        this.getModel().setValue(PRINT_MODEL, jsonData.get(PRINT_MODEL));
        if (isBluetoothPrint()) {
            // 蓝牙打印机
            printerId = jsonData.get(ESC_TPRINTER);
            this.getModel().setValue(ESC_TPRINTER, printerId);
            if (StringUtils.isNotBlank(printerId)) {
                escLabelSetText(printerId.toString());
            }
        } else {
            this.getModel().setValue(DEFAULTPRINTER, printerId);
            if (printerId != null) {
                // For cloud printing the stored printer id must parse as a long; the service point
                // is then overwritten with the printer's own service so the two match.
                PrintClientUtil.CloudPrinter printer = PrintClientUtil.getCloudPrinter(Long.parseLong(printerId.toString()));
                if (printer != null) {
                    this.getModel().setValue(PRINTSERVICEID, Long.valueOf(printer.getServiceId()));
                }
            }
        }
    }

    /**
     * 保存打印选项设置
     */
    private void saveSetting() {
        // Written under the same user and key that getSettingData reads.
        String jsonData = buildJsonData();
        String entityFormId = this.getView().getFormShowParameter().getCustomParam(ENTITYID);
        String key = entityFormId + "_printsetting";
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), key, jsonData);
    }

    /**
     * 构建JSON字符串格式的选项设置
     * @return json字符串
     */
    private String buildJsonData() {
        Map<String, Object> data;
        String settingData = getSettingData();
        // Starts from the stored JSON, so keys not written in the current mode survive: with
        // {printerid:123, printmodel:"0"} stored, saving in mode "1" writes escprinter and keeps
        // printerid 123.
        if (StringUtils.isNotBlank(settingData)) {
            data = SerializationUtils.fromJsonString(settingData, Map.class);
        } else {
            data = new LinkedHashMap<>(4);
        }
        Object printerObj = this.getModel().getValue(DEFAULTPRINTER);
        Object templateObj = this.getModel().getValue(TEMPLATE);
        Object serviceObj = this.getModel().getValue(PRINTSERVICEID);
        Object printModelObj = getModel().getValue(PRINT_MODEL);
        Object escPrinterObj = getModel().getValue(ESC_TPRINTER);
        data.put("templateid", templateObj);
        if (BLUE_TOOTH_PRINT.equals(printModelObj)) {
            data.put(ESC_TPRINTER, escPrinterObj);
        } else {
            if (printerObj != null) {
                // Primary keys are stored instead of the objects, which is what initSetting
                // expects when it reads them back.
                data.put("printerid", ((DynamicObject) printerObj).getPkValue());
            } else {
                data.put("printerid",null);
            }
        }

        if (serviceObj != null) {
            data.put(SERVICEID, ((DynamicObject) serviceObj).getPkValue());
        } else {
            data.put(SERVICEID, null);
        }
        data.put(PRINT_MODEL, printModelObj);
        return SerializationUtils.toJsonString(data);
    }

    private Map<String, String> getTemplates(String formId, String appId) {
        String cacheJson;
        // Only the cache of the current mode is checked; a hit returns the cached map without
        // loading anything.
        if (isBluetoothPrint()) {
            cacheJson = getPageCache().get(BLUETOOTH_TEMPLATE_CACHE_KEY);
        } else {
            cacheJson = getPageCache().get(TEMPLATE_CACHE_KEY);
        }
        if (StringUtils.isNotBlank(cacheJson)) {
            return SerializationUtils.fromJsonString(cacheJson, Map.class);
        }
        Tuple<Map<String, String>, Map<String, String>> templateTuple = PrintSettingPlugin.getTemplates(formId, appId, true);
        Map<String, String> normal = templateTuple.item1;
        Map<String, String> blueTooth = templateTuple.item2;
        if (normal != null){
            if (blueTooth != null) {
                // putAll changes the normal map itself, so the cloud list contains the Bluetooth
                // templates too, while the Bluetooth list holds only its own.
                normal.putAll(blueTooth);
            }
            getPageCache().put(TEMPLATE_CACHE_KEY, SerializationUtils.toJsonString(normal));
        }

        if (blueTooth != null) {
            getPageCache().put(BLUETOOTH_TEMPLATE_CACHE_KEY, SerializationUtils.toJsonString(blueTooth));
        }

        // Returns null when no list of the current mode was loaded; createTemplateComboEdit then
        // leaves the combo as it is.
        if (isBluetoothPrint()) {
            return blueTooth;
        } else {
            return normal;
        }
    }

    /**
     * 获取启用的服务点
     * @return 服务点数组
     */
    private DynamicObject[] getPrintServices() {
        // Loads enabled service points (Enable = "1") with only FNumber besides the key; callers
        // use just the count and the id.
        DynamicObject[] printServices = BusinessDataServiceHelper.load(
                "bos_cloudprintservice",
                "FNumber",
                new QFilter[] {
                        new QFilter("Enable", "=", "1")
                });
        return printServices;
    }

    /**
     * 获取启用的打印机
     * @return 打印机数组
     */
    private DynamicObject[] getPrintPrinter() {
        // Loads all enabled printers the same way, with no service-point or organisation filter.
        DynamicObject[] printPrinter = BusinessDataServiceHelper.load(
                "bos_cloudprintmanage",
                "FNumber",
                new QFilter[] {
                        new QFilter("Enable", "=", "1")
                });
        return printPrinter;
    }
}
