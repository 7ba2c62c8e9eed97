/*
 * Edits one user's print settings for the bill form whose identifier arrives as the "formid"
 * custom parameter, and stores them as a JSON string under the key formId + "_printsetting". When
 * new data is created, the template combos are filled from a template map held in the page cache,
 * one base-grid row is made per bill type, and then either the saved JSON or the managed default
 * template and the request language fill the fields. OK validates the advanced condition grid,
 * merges the model values into the stored JSON, writes it and closes. Reset restores the defaults
 * and sets a page-cache flag that propertyChanged clears. Condition rows get their filter from a
 * modal editor, and closedCallBack applies what it returns.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * Handles clicks on the buttons and the filter name field, handles F7 selection for the default
 * printer, and takes tab events.
 */
public class PrintSettingPlugin extends AbstractFormPlugin implements ClickListener, TabSelectListener, BeforeF7SelectListener {
    private static final String KEY_ADVGRID = "adventryentity";
    private static final String KEY_BASEGRID = "baseentryentity";
    /**
     * Appended to the form id to build the per-user config key; for example, "demo_bill" becomes
     * "demo_bill_printsetting".
     */
    private static final String CONFIG_COMMON_SUFFIX = "_printsetting";
    private static final String KEY_FILTERNAME = "filtername";
    public static final String KEY_FORMID = "formid";
    private static final String KEY_DEFAULTTEMPLATE = "defaulttemplate";
    private static final String KEY_TEMPLATEID = "templateid";
    private static final String KEY_FILTERTEMPLATEID = "filtertemplateid";
    private static final String KEY_DEFAULTPRINTER = "defaultprinter";
    private static final String KEY_FILTERCONDITION = "filtercondition";
    private static final String KEY_BILLTYPEID = "billtypeid";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_FILTERTYPE = "filtertype";
    private static final String BAS_MANAGEPRINTTPL = "bas_manageprinttpl";
    /**
     * Page-cache key for the reset flag; click stores "true" under it and propertyChanged removes
     * it.
     */
    private static final String RESET = "reset";

    private static final String PRINTLANG = "printlang";

    private static final String PRINTTPLID = "printtplid";

    private static final String NAME = "name";

    private static final String PRINTERID = "printerid";

    /**
     * Page-cache key that holds the JSON of the template id-to-name map, so the template service
     * is queried once per page.
     */
    private static final String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY";

    /**
     * Used both as the model field key and as the JSON key, unlike the camel-cased page options
     * stored further down.
     */
    public static final String PRINT_PREVIEW_TYPE = "previewtype";
    
    public static final String HIDE_LOCAL_PREVIEW = "nlocalpreview";


    /**
     * Model field key only; the JSON stores this value under "fileCreateType", so the two
     * spellings must stay paired in initSetting and buildSettingData.
     */
    public static final String PDF_CREATE_TYPE ="filecreatetype";


	/**
	 * Hides both template tabs when the caller passes formtype "IReportView" or when isDynamicForm
	 * classifies the parent view as a dynamic form.
	 */
	@Override
    public void initialize() {
        super.initialize();
        // 报表或动态表单打开时隐藏 tabpageap、tabpageap1 页签
        String formType = this.getView().getFormShowParameter().getCustomParam("formtype");
        boolean isDynamicForm = isDynamicForm();
        if ("IReportView".equals(formType) || isDynamicForm) {
            getView().setVisible(false, "tabpageap", "tabpageap1");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit printer = this.getControl(KEY_DEFAULTPRINTER);
        printer.addBeforeF7SelectListener(this);
        addClickListeners("btnok", "btncancel", "btnreset", KEY_FILTERNAME);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When this tenant check returns true, only the first template tab is hidden, not the
        // second.
        if (ConfigConstUtil.isNewTenantOfVersion(7)) {
            getView().setVisible(false, "tabpageap");
        }
        String formId = this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
        // Without a form id no combo, grid or saved setting can be resolved, so the form stops
        // after the message and stays empty.
        if (StringUtils.isBlank(formId)) {
            getView().showMessage(ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", "bos-noteprint", new Object[0]));
            return;
        }
        String appId = getView().getFormShowParameter().getAppId();
        // The first call queries the service and caches the result; isExistEnableTpl later reads
        // the same cached map.
        Map<String,String> templates = getCacheTemplates(formId, appId);
        if (!templates.isEmpty()) {
            // The default-template combo lists every template from the cached map, which
            // getCacheTemplates builds with includeNew set to true.
            initDefaultCombo(KEY_DEFAULTTEMPLATE, templates, false);

            // Bill-type rows get their own list: the user-permitted "old" map in org-isolated
            // mode, otherwise the service list fetched with includeNew false.
            Map<String,String> templateForBill = ParamUtils.isTemplateOrgIsolated() ?
                    PrintTemplateServiceFactory.getService().getUserPermOldPrintTemplateMap(formId, appId) : getNewTemplates(formId, false);

            initDefaultCombo(KEY_TEMPLATEID, templateForBill, false);

            initDefaultCombo(KEY_FILTERTEMPLATEID, templates, true);

        }

        // The language combo is filled even when no templates exist, so a language can still be
        // chosen.
        initPrintLangCombo();
        if (StringUtils.isNotBlank(formId)) {
            initBaseGrid(formId);
            // A stored setting takes priority. Only when nothing is stored do the managed default
            // template and the request language become the starting values.
            String settingData = getPrintSetting(formId);
            if (StringUtils.isNotBlank(settingData)) {
                this.initSetting(settingData);
            } else {

                String defaultTemplateId = getManageDefaultTemplateId(formId);

                if (StringUtils.isNotBlank(defaultTemplateId)) {

                    this.getModel().setValue(KEY_DEFAULTTEMPLATE, defaultTemplateId);
                }

                Lang lang = RequestContext.get().getLang();
                // A request without a language leaves the combo at an empty string instead of a
                // locale such as "zh_CN".
                this.getModel().setValue(PRINTLANG, lang == null ? "" : lang.getLocale().toString());
            }
        }
    }

    /**
     * Reads the current user's stored JSON for this form; the user id string is parsed as a long,
     * so it has to be numeric.
     */
    private String getPrintSetting(String formId){
        String userId = RequestContext.get().getUserId();
        String key = formId + PrintSettingPlugin.CONFIG_COMMON_SUFFIX;
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        return settingData;
    }

    /**
     * Looks for a bas_manageprinttpl row for this form that is both default and enabled, and
     * returns its printtplid.id. Returns "" when there is no such row, so callers setting the
     * model receive a blank value rather than null.
     */
    static String getManageDefaultTemplateId(String formId) {

        String entityId = formId;

        String tplId = "";

        QFilter[] qFilters = new QFilter[]{
                new QFilter("billformid", "=", entityId),
                new QFilter("isdefault", "=", Boolean.TRUE),
                new QFilter("enable", "=", Boolean.TRUE)
        };

        // queryOne yields a single row, so if several rows match, only one of them decides the
        // default.
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, "printtplid.id", qFilters);

        if (defaultObj != null) {
            tplId = (String) defaultObj.get("printtplid.id");
        }

        return tplId;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        switch (controlKey) {
            case "btnok":

                // An empty message means the advanced rows passed validation; any other text is
                // shown and the form stays open.
                String message = validAdvSetting();
                if (StringUtils.isEmpty(message)) {

                    this.saveSetting();

                } else {
                    this.getView().showErrorNotification(message);
                }

                break;
            case KEY_FILTERNAME:
                this.showFilterEditer();
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "btnreset":
                // Reset only changes the model and the page cache. Nothing is stored until OK runs
                // saveSetting.
                String formId = this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
                this.getModel().setValue(PrintSettingPlugin.KEY_DEFAULTTEMPLATE, getManageDefaultTemplateId(formId));
                this.getModel().setValue(PrintSettingPlugin.KEY_DEFAULTPRINTER, "");
                Lang lang = RequestContext.get().getLang();
                this.getModel().setValue(PRINTLANG, lang == null ? "" : lang.getLocale().toString());
                // The base grid is emptied and rebuilt so each bill type row again carries the
                // template from its own defprinttemplate.
                this.getModel().deleteEntryData(PrintSettingPlugin.KEY_BASEGRID);
                this.initBaseGrid(formId);
                // Advanced condition rows are removed entirely, not merely disabled.
                this.getModel().deleteEntryData(PrintSettingPlugin.KEY_ADVGRID);
                this.getModel().setValue("hsavepage","");
                this.getModel().setValue("vsavepage","");
                this.getModel().setValue("economizebybill","");
                this.getModel().setValue("pagenumtype","");
                this.getModel().setValue("pageseparation","");
                this.getModel().setValue(PDF_CREATE_TYPE,"");
                // This flag lasts until a bill type template is chosen and makes the next save
                // write empty bill type templates.
                this.getPageCache().put(PrintSettingPlugin.RESET, "true");
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the filter editor opened by showFilterEditer uses this action id. A null return, as
        // when the editor closes without data, leaves the row unchanged.
        if (KEY_FILTERNAME.equals(evt.getActionId())) {
            Map<String, Object> retData = (Map<String, Object>) evt.getReturnData();
            if (retData != null) {
                // The name and condition go into whichever advanced row is current when the editor
                // closes.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ADVGRID);
                this.getModel().setValue(KEY_FILTERNAME, retData.get(NAME), currentRowIndex);
                this.getModel().setValue(KEY_FILTERCONDITION, retData.get("condition"), currentRowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A bill type template chosen after a reset is saved as chosen.
        if (KEY_TEMPLATEID.equals(e.getProperty().getName())) {
            this.getPageCache().remove(PrintSettingPlugin.RESET);
        }
    }

    /**
     * Creates as many rows as there are bill types in one batch, so row i always matches the i-th
     * bill type returned by the query.
     */
    private void initBaseGrid(String formId) {
        DynamicObjectCollection billtypeObjs = BillTypeQueryHelper.queryAllBillType(formId, "id,name,defprinttemplate");
        if (billtypeObjs != null && !billtypeObjs.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(PrintSettingPlugin.KEY_BASEGRID, billtypeObjs.size());
            for (int i = 0; i < billtypeObjs.size(); i++) {
                DynamicObject billtypeObj = billtypeObjs.get(i);
                Long id = (Long) billtypeObj.getPkValue();
                ILocaleString localeName = billtypeObj.getLocaleString("name");
                String name = localeName.getLocaleValue();
                String defprinttemplate = billtypeObj.getString("defprinttemplate");

                this.getModel().setValue("billtypename", name, i);
                this.getModel().setValue(KEY_BILLTYPEID, id, i);

                /*
                 * 字段可能存的是模板ID，也可能是模板编码；
                 * 存编码时先转换为模板ID再判断。
                 * */
                if (StringUtils.isNotBlank(defprinttemplate) && isExistEnableTpl(defprinttemplate)) {

                    this.getModel().setValue(PrintSettingPlugin.KEY_TEMPLATEID, defprinttemplate, i);

                } else if (StringUtils.isNotBlank(defprinttemplate)) {

                    Object templateId = MetadataDao.getIdByNumber(defprinttemplate, MetaCategory.Form);

                    if (isExistEnableTpl(templateId)) {

                        this.getModel().setValue(PrintSettingPlugin.KEY_TEMPLATEID, templateId, i);

                    }
                }
            }
        }
    }

    private void initSetting(String settingData) {
        // The stored JSON is expected as a map with keys such as "templateid", "printerid",
        // "printlang", "basesetting", "complexsetting" and the camel-cased page options read
        // below.
        Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
        Object defaultTemplate = jsonData.get("template");

        Object defaultTemplateId = jsonData.get(KEY_TEMPLATEID);
        Object printerId = jsonData.get(PRINTERID);
        Object printLang = jsonData.get(PRINTLANG);

        // A stored language wins; otherwise the request language's locale string is used.
        if (StringUtils.isNotBlank(printLang)) {

            this.getModel().setValue(PRINTLANG, printLang);

        } else {

            Lang lang = RequestContext.get().getLang();
            this.getModel().setValue(PRINTLANG, lang.getLocale().toString());

        }

        /*
         * 没有模板ID而只有模板编码时，按编码查出模板ID做兼容处理。
         * */
        if (StringUtils.isBlank(defaultTemplateId) && StringUtils.isNotBlank(defaultTemplate)) {
            defaultTemplateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
        }

        // A disabled template, or one outside the user's permitted map in org-isolated mode, is
        // silently dropped and the combo stays as initialised.
        if (isExistEnableTpl(defaultTemplateId)) {
            this.getModel().setValue(PrintSettingPlugin.KEY_DEFAULTTEMPLATE, defaultTemplateId);
        }
        // The printer is applied as stored, including null, which clears the field.
        this.getModel().setValue(PrintSettingPlugin.KEY_DEFAULTPRINTER, printerId);
        List<Map<String, Object>> baseEntity = (List<Map<String, Object>>) jsonData.get("basesetting");
        if (baseEntity != null && !baseEntity.isEmpty()) {
            for (Map<String, Object> map : baseEntity) {
                String billtypeid = (String) map.get(PrintSettingPlugin.KEY_BILLTYPEID);
                String templateid = (String) map.get(PrintSettingPlugin.KEY_TEMPLATEID);
                // Entries missing either id are skipped. A stored bill type is matched against
                // every grid row by equals, and its template is applied only when isExistEnableTpl
                // accepts it.
                if (billtypeid != null && templateid != null) {
                    int entryRowCount = this.getModel().getEntryRowCount(PrintSettingPlugin.KEY_BASEGRID);

                    for (int i = 0; i < entryRowCount; ++i) {
                        if (billtypeid.equals(this.getModel().getValue(PrintSettingPlugin.KEY_BILLTYPEID, i)) && isExistEnableTpl(templateid)) {
                            this.getModel().setValue(PrintSettingPlugin.KEY_TEMPLATEID, templateid, i);
                        }
                    }
                }
            }
        }

        Object complexSetting = jsonData.get("complexsetting");

        // complexsetting may arrive as a JSON string or as an already parsed structure; the latter
        // is serialised again so both parse into ComplexSettingItem the same way.
        if (StringUtils.isNotBlank(complexSetting)) {
            List<ComplexSettingItem> objs = new ArrayList<>();

            if (complexSetting instanceof String) {

                objs = SerializationUtils.fromJsonStringToList(complexSetting.toString(), ComplexSettingItem.class);
            } else {

                objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSetting), ComplexSettingItem.class);

            }
            if (objs != null && objs.size() > 0) {
                this.getModel().batchCreateNewEntryRow(PrintSettingPlugin.KEY_ADVGRID, objs.size());


                // Row i of the advanced grid takes item i, and its filter template is set only
                // when it still passes isExistEnableTpl.
                for (int i = 0; i < objs.size(); i++) {
                    ComplexSettingItem filterItem = objs.get(i);

                    this.getModel().setValue(PrintSettingPlugin.KEY_ENABLE, filterItem.isEnable(), i);
                    this.getModel().setValue(PrintSettingPlugin.KEY_FILTERTYPE, filterItem.getFiltertype(), i);
                    this.getModel().setValue(PrintSettingPlugin.KEY_FILTERNAME, filterItem.getFiltername(), i);
                    this.getModel().setValue(PrintSettingPlugin.KEY_FILTERCONDITION, filterItem.getFiltercondition(), i);

                    if (isExistEnableTpl(filterItem.getFiltertemplateid())) {
                        this.getModel().setValue(PrintSettingPlugin.KEY_FILTERTEMPLATEID, filterItem.getFiltertemplateid(), i);
                    }
                }
            }
        }

        Object hSavePage = jsonData.get("hSavePage");

        // Boolean page options are applied only when the stored value really is a Boolean; string
        // options only when not blank, and copyNum whenever it is present.
        if (hSavePage instanceof Boolean)
            this.getModel().setValue("hsavepage", hSavePage);

        Object vSavePage = jsonData.get("vSavePage");

        if (vSavePage instanceof Boolean)
            this.getModel().setValue("vsavepage", vSavePage);

        Object economizeByBill = jsonData.get("economizeByBill");

        if (economizeByBill instanceof Boolean)
            this.getModel().setValue("economizebybill", economizeByBill);

        Object pageNumType = jsonData.get("pageNumType");

        if (StringUtils.isNotBlank(pageNumType))
            this.getModel().setValue("pagenumtype", pageNumType);

        Object pageSeparation = jsonData.get("pageSeparation");

        if (StringUtils.isNotBlank(pageSeparation))
            this.getModel().setValue("pageseparation", pageSeparation);

       Object copyNum = jsonData.get("copyNum");
       if(copyNum != null){
           this.getModel().setValue("copynum", copyNum);
       }
        Object printPreviewType = jsonData.get(PRINT_PREVIEW_TYPE);
        if (StringUtils.isNotBlank(printPreviewType)) {
            this.getModel().setValue(PRINT_PREVIEW_TYPE, printPreviewType);
        }

        Object hideLocalPreview = jsonData.get(HIDE_LOCAL_PREVIEW);
        if(hideLocalPreview instanceof Boolean)
        {
            this.getModel().setValue(HIDE_LOCAL_PREVIEW, hideLocalPreview);
        }
        
        Object fileCreateType = jsonData.get("fileCreateType");
        if (StringUtils.isNotBlank(fileCreateType)) {
            this.getModel().setValue(PDF_CREATE_TYPE, fileCreateType);
        }
    }


    /**
     * Returns template ids mapped to names: the user-permitted map when templates are
     * org-isolated, otherwise every template including new ones.
     */
    public static Map<String, String> getTemplates(String formId, String appId){
        Map<String,String> templates = ParamUtils.isTemplateOrgIsolated() ?
                PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId) : getNewTemplates(formId, true);
        return templates;
    }

    /**
     * The first map holds templates whose biz type is not "1", and the second holds biz type "1".
     * In the non-isolated path an empty service result yields a tuple of two nulls, not two empty
     * maps.
     */
    public static Tuple<Map<String,String>,Map<String,String>> getTemplates(String formId,String appId,boolean includeBizType){
        Tuple<Map<String,String>,Map<String,String>> templates = ParamUtils.isTemplateOrgIsolated() ?
                PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId,appId,includeBizType) :
                getNewTemplates(formId, true,includeBizType);
        return templates;
    }

    /**
     * The cache is keyed by a constant only, so the formId and appId of the first call decide the
     * map for the rest of the page.
     */
    private Map<String,String> getCacheTemplates(String formId, String appId) {

        String cacheJson = getPageCache().get(TEMPLATE_CACHE_KEY);
        if (StringUtils.isNotBlank(cacheJson)) {
            Map<String, String> templatesMap = SerializationUtils.fromJsonString(cacheJson, Map.class);
            return templatesMap;
        }

        Map<String, String> templates = ParamUtils.isTemplateOrgIsolated() ?
                PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId) : getNewTemplates(formId, true);

        // An empty map is also cached, because it serialises to "{}", which is not blank, so the
        // service is not called again on this page.
        getPageCache().put(TEMPLATE_CACHE_KEY, SerializationUtils.toJsonString(templates));

        return templates;
    }

    private static Map<String,String> getNewTemplates(String formId, boolean includeNew) {

        List<TemplateInfo> templates = PrintTemplateServiceFactory.getService().getTemplates(formId, Boolean.valueOf(includeNew));

        // The LinkedHashMap keeps the service order, so the combos list templates in that order. A
        // repeated id keeps its first position but takes the later name.
        Map<String,String> templateMap = new LinkedHashMap<>(3);

        if (CollectionUtils.isEmpty(templates)) {
            return templateMap;
        }

        for (TemplateInfo info : templates) {
            templateMap.put(info.getId(), info.getName());
        }

        return templateMap;
    }

    private static Tuple<Map<String,String>,Map<String,String>> getNewTemplates(String formId, boolean includeNew,boolean includeBizType) {

        List<TemplateInfo> templates = PrintTemplateServiceFactory.getService().getTemplates(formId, Boolean.valueOf(includeNew),includeBizType);
        if(CollectionUtils.isEmpty(templates)){
            return Tuple.create(null,null);
        }
        Map<String, String> templateMap_0 = new LinkedHashMap<>(3);
        Map<String, String> templateMap_1 = new LinkedHashMap<>(3);

        // Null entries are skipped, and each template lands in exactly one of the two maps
        // according to whether its biz type equals "1".
        for (TemplateInfo info : templates) {
            if(info == null) {continue;}
            if("1".equals(info.getBizType())){
                templateMap_1.put(info.getId(),info.getName());
                continue;
            }
            templateMap_0.put(info.getId(),info.getName());
        }

        return Tuple.create(templateMap_0,templateMap_1);
    }



    private void initPrintLangCombo() {
        List<ComboItem> comboItems = new ArrayList(10);
        ComboEdit printLangCombo = this.getView().getControl(PRINTLANG);
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        // Each enabled print language becomes one item, with its number as the value and its name
        // as the caption.
        List<EnabledLang> enableLangs = inteService.getLocalLangForPrint("1");
        Iterator langIterator = enableLangs.iterator();

        while(langIterator.hasNext()) {
            EnabledLang lang = (EnabledLang)langIterator.next();
            ComboItem item = new ComboItem();
            item.setValue(lang.getNumber());
            item.setCaption(new LocaleString(lang.getName()));
            comboItems.add(item);
        }

        printLangCombo.setComboItems(comboItems);
    }

    /**
     * Replaces the combo's items with one item per map entry, using the template id as the value
     * and the template name as the caption, in the map's iteration order.
     */
    private void initDefaultCombo(String controlKey, Map<String,String> templatesMap, boolean notEmpty) {

        ComboEdit defaultCombo = this.getView().getControl(controlKey);

        List<ComboItem> comboItems = new ArrayList<>(10);

        Iterator iterator = templatesMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,String> entry = (Map.Entry) iterator.next();
            ComboItem item = new ComboItem();

            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));

            comboItems.add(item);
        }

        defaultCombo.setComboItems(comboItems);
    }


    /**
     * Writes the built JSON under the user and form key, or clears that key when the built string
     * is blank; the view closes in either case.
     */
    private void saveSetting() {
        String settingData = this.buildSettingData();
        String formId = this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
        String userId = RequestContext.get().getUserId();
        String key = formId + PrintSettingPlugin.CONFIG_COMMON_SUFFIX;
        String reset = this.getPageCache().get(PrintSettingPlugin.RESET);
        if (StringUtils.isBlank(settingData) || StringUtils.isNotBlank(reset) && Boolean.parseBoolean(reset)) {
            if (StringUtils.isBlank(settingData)) {
                UserConfigServiceHelper.clearSetting(Long.parseLong(userId), key);
            } else {
                UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
            }
        } else {
            UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
        }
        this.getView().close();
    }

    private String buildSettingData() {

        String settingData;
        Map<String, Object> data;

        // Starts from the stored JSON, so keys this form does not write survive. A page option
        // that is now blank also keeps its earlier stored value, because blanks are simply not
        // put.
        if (StringUtils.isNotBlank(settingData = getPrintSetting(this.getView().getFormShowParameter().getCustomParam(PrintSettingPlugin.KEY_FORMID)))) {

            data = SerializationUtils.fromJsonString(settingData, Map.class);

        } else {

            data = new LinkedHashMap<String, Object>(4);

        }

        String printLang = (String) this.getModel().getValue(PRINTLANG);
        if (printLang != null) {
            data.put(PRINTLANG, printLang);
        }

        String defaulttemplate = (String) this.getModel().getValue(PrintSettingPlugin.KEY_DEFAULTTEMPLATE);

        // The template id is written even when null, so a cleared default template replaces the
        // previously stored id.
        data.put(PrintSettingPlugin.KEY_TEMPLATEID, defaulttemplate);


        Object printerObj = this.getModel().getValue(PrintSettingPlugin.KEY_DEFAULTPRINTER);

        // The stored printer is the printer's primary key; with no printer, null is written so an
        // older printer id is overwritten.
        if (printerObj != null) {

            data.put(PRINTERID, ((DynamicObject) printerObj).getPkValue());

        } else {

            data.put(PRINTERID, null);

        }


        Object previewtype = this.getModel().getValue(PRINT_PREVIEW_TYPE);
        data.put(PRINT_PREVIEW_TYPE, previewtype);

        Object nlocalpreview = this.getModel().getValue(HIDE_LOCAL_PREVIEW);
        if(nlocalpreview instanceof Boolean) {
            data.put(HIDE_LOCAL_PREVIEW, nlocalpreview);

        }

        List<Map<String, Object>> baseEntity = new ArrayList<>();

        int entryRowCount = this.getModel().getEntryRowCount(PrintSettingPlugin.KEY_BASEGRID);
        String reset = this.getPageCache().get(PrintSettingPlugin.RESET);
        // Each base-grid row becomes a billtypeid and templateid pair. A row whose template reads
        // as null is left out, while after a reset every row is kept with "".
        for (int i = 0; i < entryRowCount; ++i) {
            String billtypeid = (String) this.getModel().getValue(PrintSettingPlugin.KEY_BILLTYPEID, i);
            String templateid = "";
            // After a reset, until a bill type template is chosen, every bill type row is saved with
            // an empty template id, so it no longer overrides the bill type's own default template.
            if ("true".equals(reset)) {
                templateid = "";
            } else {
                templateid = (String) this.getModel().getValue(PrintSettingPlugin.KEY_TEMPLATEID, i);
            }

            Map<String, Object> billtypeprint = new HashMap<>();
            billtypeprint.put(PrintSettingPlugin.KEY_BILLTYPEID, billtypeid);
            billtypeprint.put(PrintSettingPlugin.KEY_TEMPLATEID, templateid);
            if (templateid != null) {
                baseEntity.add(billtypeprint);
            }
        }

        // When no row qualifies, "basesetting" is not put, and an older stored list remains.
        if (!baseEntity.isEmpty()) {
            data.put("basesetting", baseEntity);
        }

        List<DynamicObject> objs = this.getModel().getEntryEntity(KEY_ADVGRID);

        int advSettingCount = this.getModel().getEntryRowCount(KEY_ADVGRID);

        // 不论条目是否启用都需要保存
        if (advSettingCount >= 0) {
            // The advanced rows are stored as the model's row objects; when read back, initSetting
            // turns them into ComplexSettingItem through JSON.
            data.put("complexsetting", objs);
        }

        Object hSavePage = this.getModel().getValue("hsavepage");

        if (StringUtils.isNotBlank(hSavePage))
            data.put("hSavePage", hSavePage);


        Object vSavePage = this.getModel().getValue("vsavepage");

        if (StringUtils.isNotBlank(vSavePage))
            data.put("vSavePage", vSavePage);

        Object economizeByBill = this.getModel().getValue("economizebybill");

        if (StringUtils.isNotBlank(economizeByBill))
            data.put("economizeByBill", economizeByBill);

        Object pageNumType = this.getModel().getValue("pagenumtype");

        if (StringUtils.isNotBlank(pageNumType))
            data.put("pageNumType", pageNumType);


        Object pageSeparation = this.getModel().getValue("pageseparation");



        if (StringUtils.isNotBlank(pageSeparation))
            data.put("pageSeparation", pageSeparation);



        Object copyNum = this.getModel().getValue("copynum");
        if(copyNum != null){
            data.put("copyNum", copyNum);
        }
        Object value = this.getModel().getValue(PDF_CREATE_TYPE);
        if(value!=null){
            data.put("fileCreateType",value);
        }

        // An empty map yields "", which saveSetting treats as a reason to clear the stored
        // setting.
        if (data.isEmpty()) {
            return "";
        } else {
            return SerializationUtils.toJsonString(data);
        }
    }

    private void showFilterEditer() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ADVGRID);
        Object name = this.getModel().getValue(KEY_FILTERNAME, currentRowIndex);
        Object condition = this.getModel().getValue(KEY_FILTERCONDITION, currentRowIndex);
        Object type = this.getModel().getValue(KEY_FILTERTYPE, currentRowIndex);
        // A row without a type cannot open the editor, and a row of type 2 returns without opening
        // it or showing any message.
        if (null == type || StringUtils.isEmpty(type.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint", new Object[0]));
            return;
        }
        if (Integer.parseInt(type.toString()) == 2) {
            return;
        }
        String formId = this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
        // The form number is resolved to its metadata id. If the form's entity id differs, the
        // entity's number is passed instead, so the editor builds conditions on the entity.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta =(FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String entityId = formMeta.getEntityId();
        if(!id.equals(entityId)){
            formId = MetadataDao.getNumberById(entityId);
        }
        // The editor opens modally with the row's current name and condition, and its result comes
        // back through closedCallBack under the action id "filtername".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printfilterediter");
        showParameter.setCustomParam(PrintSettingPlugin.KEY_FORMID, formId);
        showParameter.setCustomParam(NAME, name);
        showParameter.setCustomParam("condition", condition);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_FILTERNAME);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private String validAdvSetting() {
        String message = "";
        DynamicObjectCollection objs = this.getModel().getEntryEntity(KEY_ADVGRID);
        int filtertypecount = 0;
        boolean existTemplateid = true;
        // A blank type stops validation at once. Otherwise type-2 rows are counted, and any
        // enabled row without a filter template is noted.
        for (DynamicObject obj : objs) {
            // An advanced row with a blank type is refused with a message before its type is parsed.
            if (StringUtils.isBlank(obj.getString(KEY_FILTERTYPE))) {
                return ResManager.loadKDString("条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint", new Object[0]);
            }
            if (Integer.parseInt(obj.getString(KEY_FILTERTYPE)) == 2) {
                ++filtertypecount;
            }
            if (obj.getBoolean(KEY_ENABLE) && StringUtils.isEmpty(obj.getString(KEY_FILTERTEMPLATEID))) {
                existTemplateid = false;
            }
        }
        // When both problems exist, only the duplicate type-2 message is reported. Each message
        // has its full-width "！" replaced by "。".
        if (filtertypecount > 1) {
            message = ResManager.loadKDString("只能添加一条类型为“其它”的条件。", "PrintSettingPlugin_1", "bos-noteprint", new Object[0]).replace("！", "。");
        } else if (!existTemplateid) {
            message = ResManager.loadKDString("启用条件时，打印模板不能为空。", "PrintSettingPlugin_2", "bos-noteprint", new Object[0]).replace("！", "。");
        }
        return message;
    }

    /**
     * Overridable access to the same managed default lookup that Reset uses.
     */
    protected String getDefaulttplInManangeTool(String formId) {
        return getManageDefaultTemplateId(formId);
    }

    @Override
    public void tabSelected(TabSelectEvent tabselectevent) {
       
    }

    //判断模板是否启用
    private boolean isExistEnableTpl(Object tplId) {

		boolean isExist =false;

        QFilter[]  qFilters = new QFilter[]{
                new QFilter(PRINTTPLID,"=",tplId),
                new QFilter(PrintSettingPlugin.KEY_ENABLE,"=","1")
        };

		isExist = QueryServiceHelper.exists(BAS_MANAGEPRINTTPL,qFilters);

        if (isExist && ParamUtils.isTemplateOrgIsolated()) {
            Map<String, String> cacheTemplates = getCacheTemplates(getView().getFormShowParameter().getCustomParam(KEY_FORMID), getView().getFormShowParameter().getAppId());
            if (cacheTemplates.containsKey(tplId)) {
                return true;
            } else {
                return false;
            }
        }

		return isExist;
	}

    /**
     * The parent view decides the result: list, report and bill parents give false; a mobile
     * parent gives true only when this view is a MobileFormView. Any other parent, including a
     * missing one that no instanceof check matches, gives true.
     */
    private boolean isDynamicForm(){
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView view = getView().getViewNoPlugin(parentPageId);
        boolean isDynamicForm = false;
        if (view instanceof IListView) {
            isDynamicForm = false;
        } else if (view instanceof IReportView) {
            // 报表入口不算动态表单
            isDynamicForm = false;
        } else if (view instanceof IMobileView) { // 移动端
            if (getView() instanceof MobileFormView) {
                isDynamicForm = true;
            } else {
                isDynamicForm = false;
            }
        } else if ((view instanceof IBillView)) {
            isDynamicForm = false;
        } else {
            isDynamicForm = true;
        }
        return isDynamicForm;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        // Only the default printer lookup is narrowed: the base-data filter of
        // bos_cloudprintmanage for the current org is added to the list's existing filters.
        if (KEY_DEFAULTPRINTER.equals(property.getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage", RequestContext.get().getOrgId());
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(orgFilter);
        }
    }
}
