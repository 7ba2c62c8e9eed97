/*
 * Runs the dialog where a user picks a print template and output options, then prints the bills
 * that the opening page passed in as custom parameters. Those parameters include formid, pkids,
 * sortPkids, type, newPrintJobs, oldPrintJobs and extParam. On creation it fills the template
 * combo and restores the user's last file type, template and printer from per-user settings. On
 * confirm, doPrint splits the work into new-style templates (managed type "B") and old-style ones.
 * It sends them either to a progress task or straight to the print services under one task id,
 * then downloads, prints or previews the result on the parent view. The "type" custom parameter
 * selects the mode: selectTpl, print, printexportexcel, printpreview or client preview.
 * doNewPreview and doOldPreview fill ids, existNewTpl and existOldTpl before doPrint and print
 * read them.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.printop.OpPrintUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork.EXP_TYPE;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResult.Attach;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * Form plugin for the template selection dialog. It listens to the confirm and cancel buttons
 * itself. Its instance fields are filled while a confirm click is handled and are read later in
 * that same handling.
 */
public class PrintSelectTemplatePlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Key of the combo field holding the chosen template id, which is also the id passed on to
     * doPrint.
     */
    private static final String SELECT_TEMPLATE = "selecttemplate";
    /**
     * Panel around the template combo; it is hidden while print type "1" (print everything) is
     * chosen and shown for "2".
     */
    private static final String SELECT_TEMPLATE_FLEX = "flexpanelap2";
    private static final String FILE_TYPE = "filetype";
    /**
     * Suffix appended to the form id to build the user-setting key that remembers file type and
     * template in selectTpl mode.
     */
    private static final String CONFIG_CACHE_KEY = "_printSelectTplConfig";
    private static final String FORMID = "formid";
    private static final String BOS_NOTEPRINT = "bos-noteprint";

    private static final Log log = LogFactory.getLog(PrintSelectTemplatePlugin.class);
    private static final String SELECT_PRINTER = "selectprinter";

    /**
     * Page cache key under which afterCreateNewData stores the resolved cloud printer as JSON for
     * getCloudPrinter to rebuild.
     */
    private static final String CLOUD_PRINTER = "cloudPrinter";
    /**
     * Lazily resolved cloud printer; getCloudPrinter fills it from the page cache or with an empty
     * instance.
     */
    private PrintClientUtil.CloudPrinter cloudPrinter;

    /**
     * Set by doNewPreview when at least one new-template task was sent; print reads it together
     * with existOldTpl.
     */
    private boolean existNewTpl = false;
    /**
     * Set by doOldPreview when old-template jobs exist; with no new templates this makes client
     * ("B") printing show an upgrade tip instead.
     */
    private boolean existOldTpl = false;
    /**
     * Bill ids gathered from every new task and old job that was printed; duplicates are possible,
     * so callers apply distinct before updating the print count.
     */
    private List<Object> ids = new ArrayList<>(10);
    /**
     * Memo of the user's print setting map; it is only stored when a setting exists, so an absent
     * setting is looked up again on each call.
     */
    private Map<String, Object> settingData;

    /**
     * click treats every button other than btnconfilm as cancel, so only these two keys are
     * registered.
     */
    public void registerListener(EventObject e) {
        addClickListeners("btnconfilm", "btncancel");
    }

    /**
     * Prepares the dialog: file type visibility, hint text, print type panel, template combo and
     * the saved printer and language. A blank form id stops after a message, leaving the combo
     * empty.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
        // The file type panel only matters in selectTpl mode, which is also the only mode that
        // restores the last file type from the per-form setting.
        if (!checkPrintType("selectTpl")) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"filetypeflexap"});
        } else {
            // The key is formId + "_printSelectTplConfig", for example
            // "demo_bill_printSelectTplConfig"; the same key is written by click and read by
            // initDefaultCombo.
            String printSelectTplConfigJson = UserConfigServiceHelper.getSetting(Long.valueOf(RequestContext.get().getCurrUserId()), this.getCacheKey());
            if (StringUtils.isNotBlank(printSelectTplConfigJson)) {
                Map<String, String> selectTplConfigMap = SerializationUtils.fromJsonString(printSelectTplConfigJson, Map.class);
                String fileType = selectTplConfigMap.get("filetype");
                if (StringUtils.isNotBlank(fileType)) {
                    this.getModel().setValue(FILE_TYPE, fileType);
                }
            }
        }

        // The optional "text" parameter is a hint shown next to an image; when it is absent, both
        // the image and the label are hidden.
        String text = this.getView().getFormShowParameter().getCustomParam("text");
        if (StringUtils.isBlank(formId)) {
            this.getView().showMessage(ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", "bos-noteprint", new Object[0]));
        } else {
            Label label = this.getControl("labelap");
            label.setText(text);
            if (text != null) {
                this.getView().setVisible(Boolean.valueOf(true), new String[]{"imageap"});
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"imageap"});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"labelap"});
            }
            // With the print type chooser shown, the template panel starts hidden and
            // propertyChanged reveals it once the radio value becomes "2".
            boolean isShowPrintType = isShowPrintType();
            if (!isShowPrintType) {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"printtypepanelap"});
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{SELECT_TEMPLATE_FLEX});
            }

            // The combo is filled before the saved printer is applied, so the template
            // preselection happens regardless of whether a print setting exists.
            this.initDefaultCombo();
            String userId = RequestContext.get().getUserId();
            // This is the same formId + "_printsetting" key that getPrintSetting reads later
            // during printing.
            String key = formId + "_printsetting";
            String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
            if (StringUtils.isNotBlank(settingData)) {
                Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
                // The saved print language wins; otherwise the request language is used. The
                // result is kept in the page cache under "CACHE_LANG".
                String curLang = (String) jsonData.get("printlang");
                if (curLang == null) {
                    curLang = RequestContext.get().getLang().toString();
                }

                this.getPageCache().put("CACHE_LANG", curLang);
                Object printerId = jsonData.get("printerid");
                // The saved printer id is written to the printer field even when it is null,
                // clearing any prior value.
                this.getModel().setValue(SELECT_PRINTER, printerId);
                if (printerId != null) {
                    // The cloud printer is resolved once here and cached as JSON, because later
                    // requests rebuild the plugin and call getCloudPrinter. print and the job
                    // builders read its service type and name.
                    PrintClientUtil.CloudPrinter cloudPrinter = PrintClientUtil.getCloudPrinter(Long.parseLong(printerId.toString()));
                    if (cloudPrinter != null) {
                        this.getPageCache().put(CLOUD_PRINTER, SerializationUtils.toJsonString(cloudPrinter));
                    }
                }
            }

        }
    }

    /**
     * Returns the memoized printer, else the one restored from the page cache, else a new empty
     * CloudPrinter, so it never returns null. Callers can read the service type directly.
     */
    public PrintClientUtil.CloudPrinter getCloudPrinter() {
        if (cloudPrinter != null) {
            return cloudPrinter;
        } else {
            String str = this.getPageCache().get(CLOUD_PRINTER);
            if (StringUtils.isNotBlank(str)) {
                cloudPrinter = SerializationUtils.fromJsonString(str, PrintClientUtil.CloudPrinter.class);
            }

            if (cloudPrinter == null) {
                cloudPrinter = new PrintClientUtil.CloudPrinter();
            }

            return cloudPrinter;
        }
    }

    /**
     * Parsing String.valueOf the parameter means a Boolean true or the text "true" in any case
     * yields true. A missing key, a null value or any other text yields false.
     */
    private boolean isShowPrintType() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean isShowPrintType = false;
        if (customParams.containsKey("isShowPrintType")) {
            isShowPrintType = Boolean.parseBoolean(String.valueOf(customParams.get("isShowPrintType")));
        }

        return isShowPrintType;
    }

    /**
     * On confirm there are three flows. With the print type chooser on value "1", all passed-in
     * jobs print. On any other value, the stored jobs are first narrowed to the chosen template.
     * Without the chooser, the chosen template is printed for pkids. Any other button closes the
     * dialog.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        if ("btnconfilm".equals(btn.getKey())) {
            boolean isShowPrintType = isShowPrintType();
            if (isShowPrintType) {
                Object printType = this.getView().getModel().getValue("radiogroupfield");
                if (StringUtils.equals(String.valueOf(printType), "1")) {
                    // A null template id makes doPrint add no job built from pkids, so only the
                    // job lists already in the custom parameters run.
                    this.doPrint(null);
                } else {
                    String templateId = (String) this.getModel().getValue(SELECT_TEMPLATE);
                    if (StringUtils.isBlank(templateId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "PrintSelectTemplatePlugin_3", "bos-noteprint", new Object[0]));
                        return;
                    }

                    // Both stored job lists are filtered and written back before printing, because
                    // buildNewPrintJobs, buildOldPrintJobs and getTaskParam read them from the
                    // custom parameters.
                    this.setParamJob(templateId, "newPrintJobs");
                    this.setParamJob(templateId, "oldPrintJobs");
                    // The template id is deliberately null here; the selection now lives in the
                    // filtered job lists, and passing it again would add a second job for pkids.
                    this.doPrint(null);
                }

            } else {
                String templateId = (String) this.getModel().getValue(SELECT_TEMPLATE);
                if (StringUtils.isBlank(templateId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "PrintSelectTemplatePlugin_3", "bos-noteprint", new Object[0]));
                    return;
                }

                // The choice is saved before printing, so it is remembered even if the print later
                // fails; afterCreateNewData and initDefaultCombo preselect it next time.
                if (this.checkPrintType("selectTpl")) {
                    Map<String, String> config = new HashMap(1);
                    config.put("filetype", String.valueOf(this.getModel().getValue(FILE_TYPE)));
                    config.put("selecttemplate", String.valueOf(this.getModel().getValue(SELECT_TEMPLATE)));
                    UserConfigServiceHelper.setSetting(Long.valueOf(RequestContext.get().getCurrUserId()), this.getCacheKey(), SerializationUtils.toJsonString(config));
                }

                // doPrint decides through isNewTpl whether this id goes to the new or the old
                // template path.
                this.doPrint(templateId);
            }
        } else {
            this.getView().close();
        }

    }

    /**
     * Both beans come from JSON custom parameters and are null when blank; they are handed to
     * addOpLog unchanged.
     */
    private void log() {
        AppLogInfo appLogInfo = this.getBean("appLogInfo", AppLogInfo.class);
        PrintLogParam logParam = this.getBean("printLogParam", PrintLogParam.class);
        PrintOpLogUtils.addOpLog(logParam, appLogInfo);
    }

    /**
     * Deserializes a JSON string custom parameter into the given type. A blank or missing
     * parameter gives null, and a non-string value would fail the cast.
     */
    private <T> T getBean(String key, Class<T> t) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object beanJson = parameter.getCustomParam(key);
        return StringUtils.isBlank(beanJson) ? null : SerializationUtils.fromJsonString((String) beanJson, t);
    }

    /**
     * Prefers the direct parent view. If it is null, or obtaining it throws anything (which is
     * logged), the view is looked up by the parent page id instead.
     */
    private IFormView getParentView() {
        try {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            }

            return parentView;
        } catch (Throwable e) {
            log.error(e);
            return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        }
    }

    /**
     * Keeps only jobs whose template id as text equals templateId. For example, jobs with
     * templates 101 and 102 and templateId "102" leave one job. The result replaces the custom
     * parameter, and no match writes an empty list.
     */
    private void setParamJob(String templateId, String jobKey) {
        List<PrintJob> jobs = this.getPrintJobs(jobKey);
        List<PrintJob> newJobs = new ArrayList(1);
        Iterator jobIterator = jobs.iterator();

        while (jobIterator.hasNext()) {
            PrintJob job = (PrintJob) jobIterator.next();
            if (StringUtils.equals(String.valueOf(job.getTemplateId()), templateId)) {
                newJobs.add(job);
            }
        }

        this.getView().getFormShowParameter().setCustomParam(jobKey, SerializationUtils.toJsonString(newJobs));
    }

    /**
     * Returns an empty list when the parameter is blank, so setParamJob can iterate without a null
     * check.
     */
    private List<PrintJob> getPrintJobs(String jobKey) {
        Object printJobs = this.getView().getFormShowParameter().getCustomParam(jobKey);
        List<PrintJob> jobs = new ArrayList(0);
        if (StringUtils.isNotBlank(printJobs)) {
            jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
        }

        return jobs;
    }

    /**
     * Only radiogroupfield is handled, and only the first change row is read. "1" hides the
     * template panel, "2" shows it, and other values leave it unchanged.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        if (StringUtils.equals(property.getName(), "radiogroupfield")) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet[0] != null) {
                String newValue = String.valueOf(changeSet[0].getNewValue());
                if (StringUtils.equals(newValue, "1")) {
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{SELECT_TEMPLATE_FLEX});
                }

                if (StringUtils.equals(newValue, "2")) {
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{SELECT_TEMPLATE_FLEX});
                }
            }

        }
    }

    /**
     * Builds the template options, then in selectTpl mode preselects one. Templates come from the
     * org-isolated permission service or from getTemplates. With the print type chooser, only ids
     * in matchFilterTemplateId that also appear in templates are listed, in match order. Otherwise
     * every template except those in invisibleFilterTemplateId is listed, in map order.
     */
    private void initDefaultCombo() {
        String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
        String invisibleFilterTemplateId = this.getView().getFormShowParameter().getCustomParam("invisibleFilterTemplateId");
        String matchFilterTemplateIdJson = this.getView().getFormShowParameter().getCustomParam("matchFilterTemplateId");
        Set<String> matchFilterTemplateId = new LinkedHashSet();
        if (StringUtils.isNotBlank(matchFilterTemplateIdJson)) {
            // Deserializing into a LinkedHashSet keeps the caller's order, which becomes the combo
            // order in the print type chooser case.
            matchFilterTemplateId = SerializationUtils.fromJsonString(matchFilterTemplateIdJson, LinkedHashSet.class);
        }

        List<String> invisibleFilterTemplateIdList = new ArrayList();
        if (StringUtils.isNotBlank(invisibleFilterTemplateId)) {
            invisibleFilterTemplateIdList = SerializationUtils.fromJsonStringToList(invisibleFilterTemplateId, String.class);
        }

        Map<String, String> templates = ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, this.getView().getFormShowParameter().getAppId()) : this.getTemplates(formId);
        // With no templates the combo is left as it was and nothing is preselected.
        if (!templates.isEmpty()) {
            boolean isShowPrintType = this.isShowPrintType();
            ComboEdit defaultCombo = this.getView().getControl(SELECT_TEMPLATE);
            List<ComboItem> comboItems = new ArrayList(10);
            Iterator templateIterator;
            String matchId;
            ComboItem item;
            if (isShowPrintType) {
                templateIterator = matchFilterTemplateId.iterator();

                // For example, match ids ["b","a","x"] with templates {a,b} give combo items b
                // then a; "x" is skipped.
                while (templateIterator.hasNext()) {
                    matchId = (String) templateIterator.next();
                    if (templates.containsKey(matchId)) {
                        String value = templates.get(matchId);
                        item = new ComboItem();
                        item.setValue(matchId);
                        item.setCaption(new LocaleString(value));
                        comboItems.add(item);
                    }
                }
            } else {
                templateIterator = templates.entrySet().iterator();

                while (templateIterator.hasNext()) {
                    Entry<String, String> entry = (Entry) templateIterator.next();
                    if (!invisibleFilterTemplateIdList.contains(entry.getKey())) {
                        item = new ComboItem();
                        item.setValue(entry.getKey());
                        item.setCaption(new LocaleString(entry.getValue()));
                        comboItems.add(item);
                    }
                }
            }

            defaultCombo.setComboItems(comboItems);
            // A saved template is applied only if it is still available. A blank saved value falls
            // back to the managed default, also checked against templates. With no saved setting,
            // the managed default is set without that check.
            if (this.checkPrintType("selectTpl")) {
                String setting = UserConfigServiceHelper.getSetting(Long.valueOf(RequestContext.get().getCurrUserId()), this.getCacheKey());
                if (StringUtils.isNotBlank(setting)) {
                    Map<String, String> configMap = SerializationUtils.fromJsonString(setting, Map.class);
                    String tpl = (String) configMap.get("selecttemplate");
                    if (StringUtils.isBlank(tpl)) {
                        tpl = PrintSettingPlugin.getManageDefaultTemplateId(formId);
                    }

                    if (templates.containsKey(tpl)) {
                        this.getModel().setValue(SELECT_TEMPLATE, tpl);
                    }
                } else {
                    String defaultTemplateId = PrintSettingPlugin.getManageDefaultTemplateId(formId);
                    this.getModel().setValue(SELECT_TEMPLATE, defaultTemplateId);
                }
            }
        }

    }

    /**
     * Used for both reading and writing the remembered selection, so the form id alone separates
     * one form's choices from another's.
     */
    private String getCacheKey() {
        String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
        return formId + CONFIG_CACHE_KEY;
    }

    /**
     * Lists enabled templates as id to localized name in load order. The form number is first
     * resolved to its metadata and then to its entity number, because templates are registered
     * against the bill entity. On tenants that pass isNewTenantOfVersion(7), type "A" records are
     * excluded.
     */
    private Map<String, String> getTemplates(String formId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata fm = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String oriFormId = MetadataDao.getNumberById(fm.getEntityId());
        Map<String, String> templateMap = new LinkedHashMap(16);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_manageprinttpl", "number, name, enable,type,printtplid", ConfigConstUtil.isNewTenantOfVersion(7) ? new QFilter[]{new QFilter("billformid", "=", oriFormId), new QFilter("type", "!=", "A")} : new QFilter[]{new QFilter("billformid", "=", oriFormId)});
        int count = dynamicObjects.length;

        for (int i = 0; i < count; ++i) {
            DynamicObject obj = dynamicObjects[i];
            DynamicObject printtpObj = obj.getDynamicObject("printtplid");
            Object tplId = obj.get("printtplid_id");
            String enable = obj.getString("enable");
            // Only the value "0" counts as disabled; every other value keeps the template.
            if (!"0".equals(enable)) {
                // A referenced template of type "B" supplies its own name. Otherwise the name is
                // read through OldPrintTemplateUtil, and the entry is dropped when nothing is
                // found.
                if (printtpObj != null && "B".equals(printtpObj.get("type"))) {
                    templateMap.put(tplId.toString(), printtpObj.getLocaleString("name").getLocaleValue());
                } else {
                    QFilter qFilter = new QFilter("id", "=", tplId);
                    DynamicObject formMeta = OldPrintTemplateUtil.loadSingleFromCache("id,number,name,bizappid,basedatafield,modifierid", new QFilter[]{qFilter});
                    if (formMeta != null) {
                        templateMap.put(tplId.toString(), formMeta.getLocaleString("name").getLocaleValue());
                    }
                }
            }
        }

        return templateMap;
    }

    /**
     * Main print flow, with tplId null meaning only the stored job lists are printed. selectNum is
     * the larger of the pkids and sortPkids sizes; for example, 3 pkids and 5 sortPkids give 5.
     * This count drives the PDF limit and the progress decision.
     */
    private void doPrint(String tplId) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String formId = showParameter.getCustomParam(FORMID);
        int selectNum = 0;
        Object pkids = showParameter.getCustomParam("pkids");
        if (pkids != null) {
            selectNum = ((List) pkids).size();
        }

        Object sortPkids = showParameter.getCustomParam("sortPkids");
        if (sortPkids instanceof List && !CollectionUtils.isEmpty((List) sortPkids)) {
            int size = ((List) sortPkids).size();
            if (size > selectNum) {
                selectNum = size;
            }
        }

        Map<String, Object> printSetting = this.getPrintSetting();
        int maxZipFileNum = PrintParamUtils.getMaxBillNoCreateFileNum();
        // Producing one PDF per bill (fileCreateType "2") is capped. Above the cap only a tip is
        // shown, nothing is printed and the dialog stays open.
        if ("pdf".equals(this.getModel().getValue(FILE_TYPE)) && printSetting != null && "2".equals(printSetting.get("fileCreateType")) && selectNum > maxZipFileNum) {
            this.getView().showTipNotification(ResManager.loadKDString("按不同单据生成多个PDF，批量打印最大支持%s张单据。", "AbstractPrint_48", "bos-noteprint", new Object[]{maxZipFileNum}));
        } else {
            boolean isNewTpl = this.isNewTpl(tplId);
            // Outside print and client preview modes, checkToShowProgress may move the work to a
            // progress task. That task gets its jobs from getTaskParam, and this dialog is then
            // closed.
            if (!this.checkPrintType("print") && !this.checkPrintType(EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
                OperateOptionPrivate option = new OperateOptionPrivate();
                if (showParameter.getCustomParams().containsKey("showprogressrowcount")) {
                    option.setVariableValue("showprogressrowcount", String.valueOf(showParameter.getCustomParams().get("showprogressrowcount")));
                }

                if (OpPrintUtil.checkToShowProgress(option, formId, selectNum)) {
                    OpPrintUtil.TaskParam taskParam = this.getTaskParam(this.getView().getFormShowParameter(), tplId, selectNum);
                    OpPrintUtil.showProgressForm(taskParam);
                    this.getView().sendFormAction(taskParam.getView());
                    this.log();
                    List<Object> distinctIds = this.ids.stream().distinct().collect(Collectors.toList());
                    PrintOperationHelper.updatePrintCountField(showParameter.getCustomParam(FORMID), distinctIds);
                    this.getView().close();
                    return;
                }
            }

            // One task id is shared by the new and old template generation, so the result fetched
            // below holds the attachments of both.
            String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));

            try {
                // The template id reaches the new path only if isNewTpl says so, and the old path
                // otherwise. The other path still runs with null to process its stored job list.
                this.doNewPreview(taskId, isNewTpl ? tplId : null);
                this.log();
                // false means doOldPreview already showed an upgrade tip and closed the dialog, so
                // nothing more is done.
                if (this.doOldPreview(taskId, isNewTpl ? null : tplId)) {
                    // In client preview mode, the preview was already requested while the new jobs
                    // were built, so only the close below happens.
                    if (!this.checkPrintType(EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
                        PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                        List<Attach> attachList = taskResult.getAttach();
                        IFormView parentView = this.getParentView();
                        // Excel export downloads every attachment and returns before the print
                        // count update.
                        if (this.checkPrintType("printexportexcel")) {
                            this.xlsPrint(taskId, attachList);
                            this.getView().close();
                            return;
                        }

                        if (this.checkPrintType("print")) {
                            this.print(taskId, attachList, parentView);
                        } else if (this.checkPrintType("selectTpl")) {
                            Object filetype = this.getModel().getValue(FILE_TYPE);
                            if ("excel".equals(filetype)) {
                                this.xlsPrint(taskId, attachList);
                                this.getView().close();
                                return;
                            }

                            this.printPreview(taskResult, parentView);
                        } else {
                            this.printPreview(taskResult, parentView);
                        }

                        // The print count is updated once with distinct bill ids from both paths;
                        // excel downloads return earlier and skip this.
                        List<Object> distinctIds = this.ids.stream().distinct().collect(Collectors.toList());
                        PrintOperationHelper.updatePrintCountField(showParameter.getCustomParam(FORMID), distinctIds);
                    }

                    this.getView().close();
                }
            } catch (Exception e) {
                if (!(e instanceof KDBizException)) {
                    throw e;
                } else {
                    IFormView parentView = this.getView().getViewNoPlugin(showParameter.getParentPageId());
                    parentView.showTipNotification(e.getMessage());
                    this.getView().sendFormAction(parentView);
                    this.getView().close();
                }
            }
        }
    }

    /**
     * Builds the parameter for the progress-task path. New jobs are assembled like in
     * buildNewPrintJobs and old jobs come from buildOldPrintJobs. The export type is xls for excel
     * export or selectTpl with excel, EXP_SCPT when previewtype is "1", and left unset otherwise.
     */
    private OpPrintUtil.TaskParam getTaskParam(FormShowParameter parameter, String tplId, int selectNum) {
        String formId = parameter.getCustomParam(FORMID);
        Object pkids = parameter.getCustomParam("pkids");
        boolean isNewTpl = this.isNewTpl(tplId);
        Object sortPkids = parameter.getCustomParam("sortPkids");
        Object printJobs = parameter.getCustomParam("newPrintJobs");
        List<PrintJob> newPrintJobs = new ArrayList(10);
        String parentPageId = parameter.getParentPageId();
        PrintJob job;
        // The job for pkids goes first, then the stored jobs; sortAndMergeJobs then reorders them
        // by sortPkids when that list is non-empty.
        if (isNewTpl && pkids != null && tplId != null) {
            job = new PrintJob();
            job.setBillIds((List) pkids);
            job.setFormId(formId);
            job.setPageId(parentPageId);
            job.setTemplateId(tplId);
            newPrintJobs.add(job);
        }

        List selectJobs;
        if (!ObjectUtils.isEmpty(printJobs)) {
            selectJobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
            newPrintJobs.addAll(selectJobs);
        }

        if (sortPkids instanceof List && !CollectionUtils.isEmpty((List) sortPkids)) {
            newPrintJobs = PrintOperationHelper.sortAndMergeJobs((List) sortPkids, newPrintJobs);
        }

        List<PrintJob> oldPrintJobs = this.buildOldPrintJobs(isNewTpl ? null : tplId);
        // The task's view is the parent page found through the session, so progress and results
        // appear there rather than in this dialog.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        Map<String, List<PrintJob>> classifyPrintJob = new HashMap(2);
        classifyPrintJob.put("newPrintJobs", newPrintJobs);
        classifyPrintJob.put("oldPrintJobs", oldPrintJobs);
        Map<String, Object> printSetting = this.getPrintSetting();
        OpPrintUtil.TaskParam taskParam = new OpPrintUtil.TaskParam();
        taskParam.setClassifyPrintJob(classifyPrintJob);
        taskParam.setView(parentView);
        taskParam.setEntityTypeId(PrintServiceHelper.getRealBillFormId(formId));
        taskParam.setExtParamMap(this.getExtParam());
        taskParam.setFormId(formId);
        taskParam.setOpKey("selectPrint");
        taskParam.setPrintSetting(printSetting);
        // A blank pkids parameter is sent as an empty string instead of a JSON value.
        taskParam.setPkIdsJson(StringUtils.isNotBlank(pkids) ? SerializationUtils.toJsonString(pkids) : "");
        taskParam.setSelectRows(selectNum);
        if (!this.checkPrintType("printexportexcel") && (!this.checkPrintType("selectTpl") || !"excel".equals(this.getModel().getValue(FILE_TYPE)))) {
            // printSetting may be an empty map, in which case get returns null and no export type
            // is set.
            if ("1".equals(printSetting.get("previewtype"))) {
                taskParam.setExpType(EXP_TYPE.EXP_SCPT);
            }
        } else {
            taskParam.setExpType(EXP_TYPE.EXP_XLS);
        }

        return taskParam;
    }

    /**
     * An EXP_SCPT result is printed through the local client. The local preview is shown unless
     * the setting nlocalpreview parses to true, and a missing setting reads as "null", which shows
     * it. Any other result is previewed on the parent view.
     */
    private void printPreview(PrtTaskResult taskResult, IFormView parentView) {
        String taskId = taskResult.getTaskId();
        List<Attach> attachList = taskResult.getAttach();
        if (EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
            Object hideLocalPreview = this.getPrintSetting().get("nlocalpreview");
            PrintOperationHelper.clientLocalPrint(this.getView(), this.getView(), taskResult, !Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
        } else {
            PrintOperationHelper.preview(this.getView(), parentView, taskId, attachList);
        }

    }

    /**
     * Sends the generated files to the selected printer. A missing printer only shows a message.
     * For service types other than "B", one server print job is created per attachment; for "B",
     * the output was already sent as EXP_CLIENT when built. An empty attachment list still reports
     * success because printResult starts true.
     */
    private void print(String taskId, List<Attach> attachList, IFormView parentView) {
        NotePrintService printSvr = new NotePrintService();
        boolean printResult = true;
        Object printer = this.getModel().getValue(SELECT_PRINTER);
        String msg;
        if (!(printer instanceof DynamicObject)) {
            msg = ResManager.loadKDString("没有设置打印机，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_6", "bos-noteprint", new Object[0]);
            parentView.showSuccessNotification(msg);
            this.getView().sendFormAction(parentView);
        } else {
            DynamicObject printerObj = (DynamicObject) printer;
            Object printerId = printerObj.getPkValue();
            if (!"B".equals(this.getCloudPrinter().getServiceType())) {
                Iterator attachIterator = attachList.iterator();

                // stops at the first attachment whose print job could not be created
                do {
                    if (!attachIterator.hasNext()) {
                        break;
                    }

                    Attach attach = (Attach) attachIterator.next();
                    printResult = printSvr.createPrintJob(attach.getAttachId(), attach.getAttachId(), attach.getFilePath(), new LocaleString(attach.getFileName()), printerId);
                } while (printResult);
            } else if (this.existOldTpl && !this.existNewTpl) {
                msg = ResManager.loadKDString("旧模板不支持客户端打印，请升级为新模板后使用。", "Print_6", "bos-noteprint", new Object[0]);
                parentView.showTipNotification(msg);
                this.getView().sendFormAction(parentView);
                return;
            }

            // The success message appears only when every attempted print job was created.
            if (printResult) {
                msg = ResManager.loadKDString("打印请求发送成功。", "Print_7", "bos-noteprint", new Object[0]);
                parentView.showSuccessNotification(msg);
                this.getView().sendFormAction(parentView);
            }

        }
    }

    /**
     * Starts one browser download per attachment. For example, task "123" and attachment "a1" give
     * "api/print/download.do?taskId=123&attachId=a1".
     */
    private void xlsPrint(String taskId, List<Attach> attachList) {
        Iterator attachIterator = attachList.iterator();

        while (attachIterator.hasNext()) {
            Attach attach = (Attach) attachIterator.next();
            String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
            downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());
            this.getView().download(downloadUrl);
        }

    }

    /**
     * Collects old-template jobs: the stored oldPrintJobs plus, when pkids and tplId are both
     * present, one job for pkids. That job uses this dialog's page id, unlike new jobs, which use
     * the parent's. A template id with no metadata number raises a business exception that doPrint
     * shows as a tip.
     */
    private List<PrintJob> buildOldPrintJobs(String tplId) {
        String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
        Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
        Object sortPkids = this.getView().getFormShowParameter().getCustomParam("sortPkids");
        this.getView().getFormShowParameter().getCustomParam("type");
        Object printJobs = this.getView().getFormShowParameter().getCustomParam("oldPrintJobs");
        String jobName = this.getView().getFormShowParameter().getCustomParam("jobname");
        List<PrintJob> jobs = new ArrayList();
        if (!ObjectUtils.isEmpty(printJobs)) {
            jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
        }

        if (pkids != null && tplId != null) {
            Object templateFormId = MetadataDao.getNumberById(tplId);
            if (StringUtils.isBlank(templateFormId)) {
                throw new KDBizException(ResManager.loadKDString("请选择打印模板。", "PrintSelectTemplatePlugin_1", "bos-noteprint", new Object[0]));
            }

            PrintJob jb = new PrintJob(this.getView().getPageId(), formId);
            jb.setBillIds((List) pkids);
            jb.setName(jobName);
            jb.setTemplateId(tplId);
            jobs.add(jb);
        }

        // Ordering by sortPkids is applied after the pkids job is added, so that job is merged
        // with the stored ones.
        if (sortPkids instanceof List && !CollectionUtils.isEmpty((List) sortPkids)) {
            jobs = PrintOperationHelper.sortAndMergeJobs((List) sortPkids, jobs);
        }

        return jobs;
    }

    /**
     * Generates old-template output into the task and records bill ids and existOldTpl. It returns
     * false only after showing an upgrade tip and closing the dialog, in client preview and in
     * local preview (previewtype "1"). With no jobs it does nothing and returns true.
     */
    private boolean doOldPreview(String taskId, String tplId) {
        List<PrintJob> jobs = this.buildOldPrintJobs(tplId);
        if (jobs != null && !jobs.isEmpty()) {
            this.existOldTpl = true;
            Map<String, Object> extParam = this.getExtParam();
            Iterator jobIterator = jobs.iterator();

            while (jobIterator.hasNext()) {
                PrintJob job = (PrintJob) jobIterator.next();
                if (job.getBillIds() != null && !job.getBillIds().isEmpty()) {
                    this.ids.addAll(job.getBillIds());
                }
            }

            // Excel export always produces xls; selectTpl follows the file type, and the remaining
            // modes produce pdf.
            if (this.checkPrintType("printexportexcel")) {
                OldPrintOperationHelper.doPrint(taskId, "xls", jobs, extParam);
            } else {
                String message;
                if (this.checkPrintType(EXP_TYPE.EXP_CLIENTPREVIEW.getCode()) && jobs.size() > 0) {
                    message = ResManager.loadKDString("旧模板不支持客户端打印，请升级为新模板后使用。", "Print_6", "bos-noteprint", new Object[0]);
                    this.oldTemplateUpgradeTips(message);
                    return false;
                }

                if (this.checkPrintType("selectTpl")) {
                    Object filetype = this.getModel().getValue(FILE_TYPE);
                    if ("excel".equals(filetype)) {
                        OldPrintOperationHelper.doPrint(taskId, "xls", jobs, extParam);
                    } else {
                        OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
                    }
                } else if (this.checkPrintType("print")) {
                    // With a "B" printer, old jobs are not generated; print then shows the upgrade
                    // tip when no new-template job ran.
                    if ("B".equals(this.getCloudPrinter().getServiceType())) {
                        return true;
                    }

                    OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
                } else {
                    String previewType = (String) this.getPrintSetting().get("previewtype");
                    if (this.checkPrintType("printpreview") && "1".equals(previewType)) {
                        message = ResManager.loadKDString("旧模板不支持本地打印，请升级为新模板后使用。", "PrintPreviewClientCallback_4", "bos-noteprint", new Object[0]);
                        this.oldTemplateUpgradeTips(message);
                        return false;
                    }

                    OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * A blank extParam yields an empty map, so the print services always receive a map.
     */
    private Map<String, Object> getExtParam() {
        Object extParamJson = this.getView().getFormShowParameter().getCustomParam("extParam");
        return StringUtils.isNotBlank(extParamJson) ? SerializationUtils.fromJsonString((String) extParamJson, Map.class) : new HashMap(0);
    }

    /**
     * Shows the message on the parent page, pushes that update to the client and closes this
     * dialog, so callers must stop after it.
     */
    private void oldTemplateUpgradeTips(String message) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        parentView.showTipNotification(message);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * Turns new-template jobs into "billForm" print tasks and returns null when there are none.
     * The page id comes from the first task. The export type follows the mode, and "B" printers
     * get EXP_CLIENT. The bill form id comes from the parent: the entity type for mobile views,
     * the list's bill form for lists, or the parent form id otherwise.
     */
    private PrintParam buildNewPrintJobs(String taskId, String tplId) {
        String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
        Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
        Object sortPkids = this.getView().getFormShowParameter().getCustomParam("sortPkids");
        Object printJobs = this.getView().getFormShowParameter().getCustomParam("newPrintJobs");
        List<PrintTask> taskList = new ArrayList(10);
        List<PrintJob> jobs = new ArrayList(10);
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        PrintJob job;
        // The pkids job gets the parent page id and is placed before the stored new jobs.
        if (pkids != null && tplId != null) {
            job = new PrintJob();
            job.setBillIds((List) pkids);
            job.setFormId(formId);
            job.setPageId(parentPageId);
            job.setTemplateId(tplId);
            jobs.add(job);
        }

        List selectJobs;
        if (!ObjectUtils.isEmpty(printJobs)) {
            selectJobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
            jobs.addAll(selectJobs);
        }

        if (sortPkids instanceof List && !CollectionUtils.isEmpty((List) sortPkids)) {
            jobs = PrintOperationHelper.sortAndMergeJobs((List) sortPkids, jobs);
        }

        Iterator jobIterator = jobs.iterator();

        while (jobIterator.hasNext()) {
            job = (PrintJob) jobIterator.next();
            PrintTask task = new PrintTask();
            task.setPkIds(job.getBillIds());
            task.setFormId(job.getFormId());
            task.setPageId(job.getPageId());
            task.setTplId(String.valueOf(job.getTemplateId()));
            task.setPrintType("billForm");
            taskList.add(task);
        }

        List<PrintTask> sortTaskList = new ArrayList(10);
        if (taskList.isEmpty()) {
            return null;
        } else {
            sortTaskList.addAll(taskList);
            PrintParam param = new PrintParam();
            param.setPageId(sortTaskList.get(0).getPageId());
            param.setPrintLang(this.getPrintLang());
            param.setPrinterName(this.getCloudPrinter().getPrinterName());
            param.setServiceN(this.getCloudPrinter().getServiceN());
            if (this.checkPrintType("printexportexcel")) {
                param.setExpType("xls");
            } else if (this.checkPrintType("print")) {
                if ("B".equals(this.getCloudPrinter().getServiceType())) {
                    param.setExpType(EXP_TYPE.EXP_CLIENT.getCode());
                } else {
                    param.setExpType("pdf");
                }
            } else if (this.checkPrintType(EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
                param.setExpType(EXP_TYPE.EXP_CLIENTPREVIEW.getCode());
                PrintOperationHelper.clientPreview(this.getView(), this.getView().getParentView(), taskId, (List) sortPkids, SerializationUtils.toJsonString(jobs));
            } else if (this.checkPrintType("selectTpl")) {
                Object filetype = this.getModel().getValue(FILE_TYPE);
                if ("excel".equals(filetype)) {
                    param.setExpType("xls");
                } else {
                    param.setExpType("pdf");
                }
            } else {
                param.setExpType("pdf");
            }

            param.setTaskList(sortTaskList);
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            String billFormId = parentView.getFormShowParameter().getFormId();
            // A mobile parent's show parameter is cast to MobileBillShowParameter, so mobile views
            // are expected to open with that type.
            if (parentView instanceof IMobileView) {
                MobileBillShowParameter mo = (MobileBillShowParameter) parentView.getFormShowParameter();
                billFormId = mo.getFormConfig().getEntityTypeId();
            } else if (parentView instanceof IListView) {
                billFormId = ((ListView) parentView).getBillFormId();
            }

            param.setBillFormId(billFormId);
            Map<String, Object> extParam = this.getExtParam();
            param.setExtParam(extParam);
            return param;
        }
    }

    /**
     * A missing type parameter becomes the text "null", which matches none of the modes used in
     * this class.
     */
    private boolean checkPrintType(String printType) {
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        return StringUtils.equals(printType, String.valueOf(type));
    }

    /**
     * Sends new-template tasks to the business print service under the shared task id, after
     * marking existNewTpl and recording their bill ids. Local preview (printpreview with
     * previewtype "1") switches the export type to EXP_SCPT, which printPreview later detects.
     */
    private void doNewPreview(String taskId, String tplId) {
        PrintParam param = this.buildNewPrintJobs(taskId, tplId);
        if (param != null) {
            List<PrintTask> taskList = param.getTaskList();
            if (!taskList.isEmpty()) {
                this.existNewTpl = true;
                Iterator taskIterator = taskList.iterator();

                while (taskIterator.hasNext()) {
                    PrintTask task = (PrintTask) taskIterator.next();
                    this.ids.addAll(task.getPkIds());
                }

                String previewType = (String) this.getPrintSetting().get("previewtype");
                if (this.checkPrintType("printpreview") && "1".equals(previewType)) {
                    param.setExpType(EXP_TYPE.EXP_SCPT.getCode());
                }

                BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
                service.doPrint(taskId, param);
            }
        }
    }

    /**
     * A template counts as new only if its managed record, found by PRINTTPLID, has type "B"; a
     * null id or a missing record means old.
     */
    private boolean isNewTpl(String tplId) {
        if (tplId == null) {
            return false;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", "id,type,printtplid_id", new QFilter[]{new QFilter("PRINTTPLID", "=", tplId)});
            if (dynamicObject == null) {
                return false;
            } else {
                String type = dynamicObject.getString("type");
                return "B".equals(type);
            }
        }
    }

    /**
     * Reads the form's print settings for the current user once and memoizes them; without a
     * stored setting an empty immutable map is returned.
     */
    private Map<String, Object> getPrintSetting() {
        if (this.settingData != null) {
            return this.settingData;
        } else {
            String userId = RequestContext.get().getUserId();
            String formId = this.getView().getFormShowParameter().getCustomParam(FORMID);
            String key = formId + "_printsetting";
            String setting = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
            if (StringUtils.isNotBlank(setting)) {
                this.settingData = SerializationUtils.fromJsonString(setting, Map.class);
                return this.settingData;
            } else {
                return Collections.emptyMap();
            }
        }
    }

    /**
     * The saved print language overrides the request language; for example, a setting without
     * printlang keeps the user's current language.
     */
    private String getPrintLang() {
        String curLang = RequestContext.get().getLang().toString();
        Map<String, Object> printSettingMap = this.getPrintSetting();
        String printlang = (String) printSettingMap.get("printlang");
        if (printlang != null) {
            curLang = printlang;
        }

        return curLang;
    }
}
