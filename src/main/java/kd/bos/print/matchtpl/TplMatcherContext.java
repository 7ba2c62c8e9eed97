/*
 * Lazily gathers what template matching needs for one entity and its selected bills: the user's
 * print setting, the preference scheme, default template, template status, bill parameter, and the
 * bills with their bill types. setParam must be called first, because every lookup reads the
 * entity id or pks from it. Each value is fetched on first use and then cached, so later database
 * changes are not seen by the same instance. getDefaultTemplateByBillType tries bill type matching
 * before falling back to getDefaultTemplateId.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.operate.printop.PrintTemplateMatcher;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 模板匹配上下文：按匹配参数在首次使用时查询匹配所需的数据（与AbstractPrint中的查询一致）
 */
public class TplMatcherContext {
    private static final String CFG_SUFFIX = "_printsetting";
    private static final String PRINTERID = "printerid";
    private static final String TEMPLATEID = "templateid";
    private static final String ENABLE = "enable";
    private static final String PRINTTPLIDID = "printtplid.id";
    private static final String BAS_MANAGEPRINTTPL = "bos_manageprinttpl";
    private static final String FORMID_BILLTYPE = "bos_billtype";

    private TplMatcherParam param;
    private boolean psHeightPrioriy;

    private Map<String, Object> printSetting;
    private DynamicObject enableScheme;
    /**
     * The loaded flags exist because a null scheme, template id or bill parameter is a valid
     * cached result and cannot mean "not loaded yet".
     */
    private boolean enableSchemeLoaded;
    private String defaultTemplateId;
    private boolean defaultTemplateLoaded;
    private DynamicObject billParameter;
    private boolean billParameterLoaded;
    /**
     * Status per template id, so each id is queried at most once per context.
     */
    private Map<String, Integer> tplStatusMap = new HashMap<>(16);
    private Map<String, String> hasPermTemplateMap;

    /**
     * billDataMap also serves as the loaded marker for all five bill maps.
     */
    private Map<Object, DynamicObject> billDataMap;
    private Map<Object, String> billPkAndStatusMap;
    private Map<Long, DynamicObject> billTypeObjCache;
    private Map<Object, Long> billIdToBillTypeId;
    private Set<String> unEnableBillType;

    public void setParam(TplMatcherParam param) {
        this.param = param;
    }

    public void setPsHeightPrioriy(boolean psHeightPrioriy) {
        this.psHeightPrioriy = psHeightPrioriy;
    }

    /**
     * 当前用户的打印设置，用户设置键为实体id加"_printsetting"
     */
    public Map<String, Object> getPrintSetting() {
        if (printSetting == null) {
            printSetting = new HashMap<>(16);
            // For entity demo_saleorder, the setting read is "demo_saleorder_printsetting".
            String configKey = param.getEntityId() + CFG_SUFFIX;
            String userId = RequestContext.get().getUserId();
            // The request's user id must parse as a long.
            String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
            // With no stored setting the empty map stays cached, so later calls skip the query.
            if (StringUtils.isNotBlank(settingData)) {
                printSetting = SerializationUtils.fromJsonString(settingData, Map.class);
            }
        }
        return printSetting;
    }

    /**
     * 打印设置中的默认打印机
     */
    public String getDefaultPrinter() {
        Object printer = getPrintSetting().get(PRINTERID);
        return printer == null ? null : String.valueOf(printer);
    }

    /**
     * 默认模板id：依次取打印设置、偏好方案、管理工具中的默认模板
     */
    public String getDefaultTemplateId() {
        if (!defaultTemplateLoaded) {
            defaultTemplateLoaded = true;
            Object tplId = getPrintSetting().get(TEMPLATEID);
            if (ObjectUtils.isEmpty(tplId)) {
                DynamicObject preferenceScheme = getEnableScheme();
                if (preferenceScheme != null) {
                    tplId = preferenceScheme.get("defaulttemplate");
                }
            }
            // Also reached when the preference scheme exists but has no default template.
            if (ObjectUtils.isEmpty(tplId)) {
                tplId = getDefaulttplInManangeTool(param.getEntityId());
            }
            // When the manage tool has no enabled default either, the result is an empty string
            // rather than null; it is cached in both cases.
            defaultTemplateId = tplId == null ? null : String.valueOf(tplId);
        }
        return defaultTemplateId;
    }

    private String getDefaulttplInManangeTool(String formId) {
        String tplId = "";
        QFilter[] qFilters = new QFilter[]{new QFilter("billformid", "=", formId),
                new QFilter("isdefault", "=", Boolean.TRUE), new QFilter(ENABLE, "=", Boolean.TRUE)};
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);
        if (defaultObj != null) {
            tplId = (String) defaultObj.get(PRINTTPLIDID);
        }
        return tplId;
    }

    /**
     * 管理工具中模板的状态：0 不存在，1 可用，2 禁用，3 无权限（模板组织隔离时）
     */
    public int getTplStatus(String tplId) {
        // Blank ids return 0 without a query and are not cached.
        if (StringUtils.isBlank(tplId)) {
            return 0;
        }
        Integer status = tplStatusMap.get(tplId);
        if (status != null) {
            return status;
        }
        int result = 0;
        QFilter[] qFilters = new QFilter[]{new QFilter(PRINTTPLIDID, "=", tplId)};
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, ENABLE, qFilters);
        if (defaultObj != null) {
            String enable = defaultObj.getString(ENABLE);
            // 状态：0-禁用；1-启用
            if ("1".equals(enable) || StringUtils.isBlank(enable)) {
                // A blank enable value counts as enabled.
                result = 1;
                // With template org isolation, an enabled template that is missing from the user's
                // permitted map reports 3.
                if (ParamUtils.isTemplateOrgIsolated() && !checkUserHaveTemplate(tplId)) {
                    result = 3;
                }
            } else {
                // Any other enable value, such as "0", means disabled.
                result = 2;
            }
        }
        // Every result is cached, including 0 for a template with no row.
        tplStatusMap.put(tplId, result);
        return result;
    }

    private boolean checkUserHaveTemplate(String templateId) {
        // The permission map is fetched again while it is empty, so an empty result is re-queried
        // on each check.
        if (hasPermTemplateMap == null || hasPermTemplateMap.isEmpty()) {
            hasPermTemplateMap = PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(param.getEntityId(), param.getAppId());
        }
        return hasPermTemplateMap.containsKey(templateId);
    }

    /**
     * 当前单据启用的偏好打印方案
     */
    public DynamicObject getEnableScheme() {
        if (!enableSchemeLoaded) {
            enableSchemeLoaded = true;
            QFilter[] filters = new QFilter[]{new QFilter("billformid", "=", param.getEntityId()),
                    new QFilter("ispreference", "=", Boolean.TRUE), new QFilter(ENABLE, "=", "1")};
            Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
            // Takes the first value of the returned map; no matching scheme gives null.
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            enableScheme = firstScheme.orElse(null);
        }
        return enableScheme;
    }

    /**
     * 偏好方案中的审批流参数
     */
    public Map<String, Object> getWfParams() {
        // A new map on each call: empty without a scheme, otherwise holding all four keys even
        // when their values are null.
        Map<String, Object> wfParams = new HashMap<>();
        DynamicObject preferenceScheme = getEnableScheme();
        if (preferenceScheme != null) {
            wfParams.put("approveline", preferenceScheme.get("approveline"));
            wfParams.put("ordertype", preferenceScheme.get("ordertype"));
            wfParams.put("includesubmit", preferenceScheme.get("includesubmit"));
            wfParams.put("includeimage", preferenceScheme.get("includeimage"));
        }
        return wfParams;
    }

    /**
     * 单据参数（打印条件）
     */
    public DynamicObject getBillParameter() {
        if (!billParameterLoaded) {
            billParameterLoaded = true;
            billParameter = ParameterReader.getBillParameter(param.getEntityId());
        }
        return billParameter;
    }

    /**
     * 按单据类型的默认模板：单据类型的打印设置、单据类型的默认模板、打印设置的默认模板，都没有时取默认模板
     */
    public String getDefaultTemplateByBillType(Object pkId) {
        // The bill type data comes from getters that load the bills on first use.
        PrintTemplateMatcher matcher = new PrintTemplateMatcher(getPrintSetting(), getBillTypeObjCache(), getBillIdToBillTypeId(), true);
        String tplId = matcher.findMatchedPrintTemplate(pkId);
        // A blank match falls back to the general default template.
        return StringUtils.isNotBlank(tplId) ? tplId : getDefaultTemplateId();
    }

    public Map<Object, DynamicObject> getBillDataMap() {
        loadBills();
        return billDataMap;
    }

    public Map<Object, String> getBillPkAndStatusMap() {
        loadBills();
        return billPkAndStatusMap;
    }

    public Map<Long, DynamicObject> getBillTypeObjCache() {
        loadBills();
        return billTypeObjCache;
    }

    public Map<Object, Long> getBillIdToBillTypeId() {
        loadBills();
        return billIdToBillTypeId;
    }

    public Set<String> getUnEnableBillType() {
        loadBills();
        return unEnableBillType;
    }

    /**
     * 查询所选单据（状态、类型、编号）及其单据类型，禁用的单据类型记入unEnableBillType
     */
    private void loadBills() {
        if (billDataMap != null) {
            return;
        }
        // Every map is created before any early return, so the getters never return null.
        billDataMap = new LinkedHashMap<>(16);
        billPkAndStatusMap = new HashMap<>(16);
        billTypeObjCache = new HashMap<>(16);
        billIdToBillTypeId = new HashMap<>(16);
        unEnableBillType = new HashSet<>(10);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(param.getEntityId());
        List<Object> pkIds = param.getPkIds();
        // A non-bill entity or an empty selection leaves every map empty.
        if (!(dt instanceof BillEntityType) || pkIds == null || pkIds.isEmpty()) {
            return;
        }
        BillEntityType billDT = (BillEntityType) dt;
        String billTypeKey = billDT.getBillType();
        String billStatusKey = billDT.getBillStatus();
        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(param.getEntityId(),
                new QFilter[]{new QFilter(dt.getPrimaryKey().getName(), "in", pkIds)});
        List<Object> billTypeIds = new ArrayList<>(10);
        // Walking pkIds keeps selection order in billDataMap and skips pks with no loaded bill.
        for (Object pkId : pkIds) {
            DynamicObject bill = bills.get(pkId);
            if (bill == null) {
                continue;
            }
            billDataMap.put(pkId, bill);
            // Status is recorded only when the entity has a status field and this bill's value is
            // non-blank.
            if (StringUtils.isNotBlank(billStatusKey) && StringUtils.isNotBlank(bill.get(billStatusKey))) {
                billPkAndStatusMap.put(pkId, bill.getString(billStatusKey));
            }
            DynamicObject billType = StringUtils.isNotBlank(billTypeKey) ? bill.getDynamicObject(billTypeKey) : null;
            if (billType != null) {
                // The bill type key goes through its string form to a Long, so an Integer 5
                // becomes 5L.
                Long billTypeId = Long.parseLong(billType.getPkValue().toString());
                billIdToBillTypeId.put(pkId, billTypeId);
                billTypeIds.add(billTypeId);
            }
        }
        // Without any bill type there is nothing to load, so the query is skipped.
        if (billTypeIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache(FORMID_BILLTYPE,
                new QFilter[]{new QFilter("id", "in", billTypeIds)});
        for (DynamicObject billTypeObj : billTypes.values()) {
            // 单据类型从缓存读取，无法按enable条件查询，这里判断是否禁用
            if ("0".equals(billTypeObj.getString(ENABLE))) {
                // Disabled bill types are recorded by name, not by id.
                unEnableBillType.add(billTypeObj.getString("name"));
            }
            // Disabled types stay in the cache too, so matching can still look them up.
            billTypeObjCache.put(Long.parseLong(billTypeObj.getPkValue().toString()), billTypeObj);
        }
    }
}
