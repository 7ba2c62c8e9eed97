/*
 * Turns permission-filtered template rows into the shapes the service interface promises, and
 * builds a user's print setup for a form. Most methods take row maps from
 * PrintTemplateDataService, skip rows without metaId, default missing names to empty strings and
 * key results by metaId. getTemplates instead queries management records itself, keeps enabled
 * ones and resolves the rest in one batch through OldPrintTemplateUtil. getPrintTemplate merges
 * the user's saved JSON setting with one of the two template lists, chosen by
 * ParamUtils.isTemplateOrgIsolated.
 */
package kd.bos.template.orgctrl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.model.PrintTemplateInfo;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 打印模板服务实现
 */
public class PrintTemplateServiceImpl implements IPrintTemplateService {

    private static Log logger = LogFactory.getLog(PrintTemplateServiceImpl.class);

    /**
     * Maps old-template rows into the four-key form the interface documents; metaId fills both
     * templateNumber and templateId, and each absent value becomes "" rather than null, so a row
     * {name: "Invoice", metaId: "m1"} gets templateNo "".
     */
    @Override
    public List<Map<String, String>> getUserPermPrintTemplates(final String billFormId) {
        List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermOldPrintTemplate(billFormId);
        if (!CollectionUtils.isEmpty(templates)) {
            List<Map<String, String>> results = new ArrayList<>(templates.size());
            for (Map<String, Object> template : templates) {
                Map<String, String> temp = new HashMap<>(4);
                // The key keeps the spelling "tempalteName" given in the interface contract, and
                // callers look it up under exactly that string.
                temp.put("tempalteName", template.get("name") != null ? template.get("name").toString() : "");
                temp.put("templateNumber", template.get("metaId") != null ? template.get("metaId").toString() : "");
                temp.put("templateId", template.get("metaId") != null ? template.get("metaId").toString() : "");
                temp.put("templateNo", template.get("number") != null ? template.get("number").toString() : "");
                results.add(temp);
            }
            return results;
        }
        // Null or empty data gives the immutable Collections.emptyList, while the non-empty path
        // returns a mutable ArrayList.
        return Collections.emptyList();
    }

    /**
     * Passes the combined old-and-new rows through untouched, with no metaId filtering or
     * defaulting.
     */
    @Override
    public List<Map<String, Object>> getUserPermPrintTemplateList(final String billFormId) {
        return PrintTemplateDataService.getUserPermAllPrintTemplate(billFormId);
    }

    @Override
    public Map<String, String> getUserPermPrintTemplateMap(final String billFormId) {
        return getUserPermPrintTemplateMap(billFormId, null);
    }

    /**
     * 获取当前用户拥有明细权的打印信息，新旧 List集合
     *
     * @param billFormId 单据标识，当前表单标识
     * @param appId      应用id
     * @return 打印模板信息列表
     */
    private List<TemplateInfo> getUserPerPrintTemplateList(final String billFormId, final String appId) {
        // Rows lacking metaId are dropped; name and type fall back to "", so a row {metaId: 5,
        // name: null} becomes id "5", name "", type "".
        List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermAllPrintTemplate(billFormId, appId);
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }
        List<TemplateInfo> tplList = new ArrayList<>(templates.size());
        for (Map<String, Object> template : templates) {
            if (template.get("metaId") != null) {
                TemplateInfo info = new TemplateInfo();
                info.setId(String.valueOf(template.get("metaId")));
                info.setName(template.get("name") != null ? String.valueOf(template.get("name")) : "");
                info.setType(template.get("type") != null ? String.valueOf(template.get("type")) : "");
                tplList.add(info);
            }
        }
        return tplList;
    }

    /**
     * Same conversion as the two-argument version plus bizType, which becomes "0" when the row
     * carries none.
     */
    private List<TemplateInfo> getUserPerPrintTemplateList(final String billFormId, final String appId, final boolean includeBizType) {
        List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermAllPrintTemplate(billFormId, appId, includeBizType);
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }
        List<TemplateInfo> tplList = new ArrayList<>(templates.size());
        for (Map<String, Object> template : templates) {
            if (template.get("metaId") != null) {
                TemplateInfo info = new TemplateInfo();
                info.setId(String.valueOf(template.get("metaId")));
                info.setName(template.get("name") != null ? String.valueOf(template.get("name")) : "");
                info.setType(template.get("type") != null ? String.valueOf(template.get("type")) : "");
                info.setBizType(template.get("bizType") != null ? String.valueOf(template.get("bizType")) : "0");
                tplList.add(info);
            }
        }
        return tplList;
    }


    /**
     * If two entries share an id, the later name wins because HashMap.put replaces it; an empty
     * list yields the immutable emptyMap.
     */
    @Override
    public Map<String, String> getUserPermPrintTemplateMap(final String billFormId, final String appId) {
        List<TemplateInfo> templateList = getUserPerPrintTemplateList(billFormId, appId);
        if (CollectionUtils.isEmpty(templateList)) {
            return Collections.emptyMap();
        }
        Map<String, String> results = new HashMap<>(templateList.size());
        for (TemplateInfo template : templateList) {
            if (template.getId() != null) {
                results.put(template.getId(), template.getName() != null ? template.getName() : "");
            }
        }
        return results;
    }

    /**
     * Only a bizType of exactly "1" goes to the second map; everything else, including the "0"
     * default for rows without bizType, goes to the first. Entries a with "1" and b with no
     * bizType give first {b} and second {a}.
     */
    @Override
    public Tuple<Map<String, String>, Map<String, String>> getUserPermPrintTemplateMap(final String billFormId,
                                                        final String appId, final boolean includeBizType) {
        List<TemplateInfo> templateList = getUserPerPrintTemplateList(billFormId, appId, includeBizType);
        if (CollectionUtils.isEmpty(templateList)) {
            // Both halves are immutable empty maps here, never null, unlike the interface default.
            return Tuple.create(Collections.emptyMap(), Collections.emptyMap());
        }
        Map<String, String> bizType0 = new HashMap<>(10);
        Map<String, String> bizType1 = new HashMap<>(10);
        for (TemplateInfo template : templateList) {
            if (template.getId() == null) {
                continue;
            }
            if ("1".equals(template.getBizType())) {
                bizType1.put(template.getId(), template.getName() != null ? template.getName() : "");
            } else {
                bizType0.put(template.getId(), template.getName() != null ? template.getName() : "");
            }
        }
        return Tuple.create(bizType0, bizType1);
    }

    @Override
    public Map<String, String> getUserPermOldPrintTemplateMap(final String billFormId) {
        return getUserPermOldPrintTemplateMap(billFormId, null);
    }

    /**
     * Rows without metaId are skipped, a missing name becomes "", and null or empty data yields
     * the immutable emptyMap.
     */
    @Override
    public Map<String, String> getUserPermOldPrintTemplateMap(final String billFormId, final String appId) {
        List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermOldPrintTemplate(billFormId, appId);
        if (!CollectionUtils.isEmpty(templates)) {
            Map<String, String> results = new HashMap<>(templates.size());
            for (Map<String, Object> template : templates) {
                if (template.get("metaId") != null) {
                    results.put(template.get("metaId").toString(), template.get("name") != null ? template.get("name").toString() : "");
                }
            }
            return results;
        }
        return Collections.emptyMap();
    }

    @Override
    public List<Map<String, Object>> getUserPermNewPrintTemplates(final String billFormId) {
        return PrintTemplateDataService.getNewPrintTemplateByBillId(billFormId);
    }

    /**
     * Same metaId-to-name reduction as the old-template map, applied to new-template rows.
     */
    @Override
    public Map<String, String> getUserPermNewPrintTemplateMap(final String billFormId) {
        List<Map<String, Object>> templates = PrintTemplateDataService.getNewPrintTemplateByBillId(billFormId);
        if (!CollectionUtils.isEmpty(templates)) {
            Map<String, String> results = new HashMap<>(templates.size());
            for (Map<String, Object> template : templates) {
                if (template.get("metaId") != null) {
                    results.put(template.get("metaId").toString(), template.get("name") != null ? template.get("name").toString() : "");
                }
            }
            return results;
        }
        return Collections.emptyMap();
    }

    /**
     * Tests membership in the combined map with a null appId; since stored keys are never null, a
     * null templateId gives false.
     */
    @Override
    public boolean checkUserHaveTemplate(final String billFormId, final String templateId) {
        Map<String, String> permTemplate = getUserPermPrintTemplateMap(billFormId);
        if (!permTemplate.isEmpty() && permTemplate.containsKey(templateId)) {
            return true;
        }
        return false;
    }

    @Override
    public PrintTemplateInfo getPrintTemplate(final Long userId, final String formId) {
        // A null user id or form id throws a KDBizException with a localized message before any
        // lookup.
        if (null == userId || null == formId) {
            throw new KDBizException(ResManager.loadKDString("请输入用户Id和表单Id。", "PrintTplServiceInterface_0", "bos-noteprint", new Object[0]));
        }
        PrintTemplateInfo pTpl = new PrintTemplateInfo();
        pTpl.setFormId(formId);
        // Settings are read per user under the form id plus "_printsetting", so form "abc" reads
        // key "abc_printsetting".
        String key = formId + "_printsetting";
        String settingData = UserConfigServiceHelper.getSetting(userId.longValue(), key);
        if (StringUtils.isNotBlank(settingData)) {
            // Each of printlang, printerid and templateid is copied only when present; printerid
            // goes through Long.valueOf, so a non-numeric stored value throws
            // NumberFormatException.
            Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
            if (!CollectionUtils.isEmpty(jsonData)) {
                Object printlang = jsonData.get("printlang");
                if (null != printlang) {
                    pTpl.setPrintLang(String.valueOf(printlang));
                }
                Object printerid = jsonData.get("printerid");
                if (null != printerid) {
                    pTpl.setPrinterId(Long.valueOf(printerid.toString()));
                }
                Object templateid = jsonData.get("templateid");
                if (null != templateid) {
                    pTpl.setUserSettingTplId(String.valueOf(templateid));
                }
            }
        }

        // With org isolation on, only the user's permitted templates are listed, with no app
        // filter; otherwise every enabled template of the form, new ones included. tplList is set
        // only when non-empty.
        List<TemplateInfo> templates = ParamUtils.isTemplateOrgIsolated() ? this.getUserPerPrintTemplateList(formId, null) : getTemplates(formId, true);
        if (!CollectionUtils.isEmpty(templates)) {
            pTpl.setTplList(templates);
        }
        return pTpl;

    }


    /**
     * Without bizType marking, new-style entries are left with no bizType, while old-style ones
     * still get "0".
     */
    @Override
    public List<TemplateInfo> getTemplates(String formId, Boolean includeNew) {
        return getTemplates(formId,includeNew, false);
    }


    @Override
    public List<TemplateInfo> getTemplates(String formId, Boolean includeNew, boolean includeBizType) {
        // billformid is matched against the number of the form's entity, found by resolving the
        // given form number to its metadata, not against formId itself.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata fm = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String oriFormId = MetadataDao.getNumberById(fm.getEntityId());
        List<TemplateInfo> tplList = new ArrayList<>(10);
        QFilter[] qFilters;
        // When this tenant-version check passes, management records of type "A" are left out of
        // the query.
        if (ConfigConstUtil.isNewTenantOfVersion(7)) {
            qFilters = new QFilter[]{
                    new QFilter("billformid", "=", oriFormId),
                    new QFilter("type", "!=", "A")
            };
        } else {
            qFilters = new QFilter[]{
                    new QFilter("billformid", "=", oriFormId)
            };
        }
        // The id reported for each template is the printtplid reference's id, not the management
        // record's own key.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_manageprinttpl", "number, name, enable,type,printtplid", qFilters);
        // 业务类型为1的打印模板对应的管理记录主键
        List<Object> blueToothTplIds = null;
        // The list stays null unless includeBizType is set, and it is only read under that same
        // flag.
        if (includeBizType) {
            // Collects referenced template ids, reloads those bos_print_meta rows with biztype
            // "1", then keeps keys of management records pointing at one of them; records R1 and
            // R2 pointing at P1 and P2, where only P1 has biztype "1", give [R1's key].
            Object[] printTplId = Arrays.stream(dynamicObjects).map(m -> m.get("printtplid.id")).filter(Objects::nonNull).toArray();
            DynamicObject[] filterData = BusinessDataServiceHelper.load("bos_print_meta", "id", new QFilter[]{
                    new QFilter("biztype", "=", "1"),
                    new QFilter("id", "in", printTplId)
            });
            printTplId = Arrays.stream(filterData).map(DataEntityBase::getPkValue).toArray();
            Object[] finalPrintTplId = printTplId;
            blueToothTplIds = Arrays.stream(dynamicObjects)
                    .filter(f -> ArrayUtils.contains(finalPrintTplId, f.get("printtplid_id")))
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
        }

        List<Object> oldList = new ArrayList<>();
        for (DynamicObject obj : dynamicObjects) {
            DynamicObject printtpObj = obj.getDynamicObject("printtplid");
            Object tplId = obj.get("printtplid_id");
            String enable = obj.getString("enable");
            // Disabled records are skipped before classification, so a disabled template never
            // appears, old or new.
            if ("0".equals(enable)) {
                continue;
            }
            // A reference that does not load marks an old template, resolved later by id.
            if (printtpObj == null) {
                oldList.add(tplId);
            } else if ("B".equals(printtpObj.get("type"))) {
                ILocaleString localeString = printtpObj.getLocaleString("name");
                String name = localeString.getLocaleValue();
                if (StringUtils.isBlank(name)) {
                    name = localeString.get("GLang");
                    if (StringUtils.isBlank(name)) {
                        name = localeString.getLocaleValue_zh_CN();
                    }
                }
                if (includeNew) {
                    TemplateInfo tplInfo = new TemplateInfo();
                    tplInfo.setId(String.valueOf(tplId));
                    tplInfo.setType("B");
                    tplInfo.setName(name);
                    if (includeBizType) {
                        // Marked "1" when this record's own key is among the collected keys.
                        tplInfo.setBizType(blueToothTplIds.contains(obj.getLong("id")) ? "1" : "0");
                    }
                    tplList.add(tplInfo);
                }
            } else {
                // Other referenced templates take the current-locale name; without a name locale
                // string they join the old ids.
                ILocaleString localeString = printtpObj.getLocaleString("name");
                if (null == localeString) {
                    oldList.add(tplId);
                } else {
                    TemplateInfo tplInfo = new TemplateInfo();
                    tplInfo.setId(String.valueOf(tplId));
                    tplInfo.setName(localeString.getLocaleValue());
                    tplInfo.setType("A");
                    tplInfo.setBizType("0");
                    tplList.add(tplInfo);
                }
            }
        }
        // With no old ids the cache read is skipped.
        if (oldList.isEmpty()) {
            return tplList;
        }
        QFilter qFilter = new QFilter("id", "in", oldList);
        // Old ids are fetched in one filtered cache read; ids the cache returns nothing for are
        // dropped, and found ones are appended after all other entries in map iteration order,
        // typed "A" with bizType "0".
        Map<Object, DynamicObject> formMetaMap = OldPrintTemplateUtil.loadFromCache("id,number,name,bizappid,basedatafield,modifierid", new QFilter[]{qFilter});
        for (Map.Entry<Object, DynamicObject> entry : formMetaMap.entrySet()) {
            TemplateInfo tplInfo = new TemplateInfo();
            tplInfo.setId(String.valueOf(entry.getKey()));
            tplInfo.setName(entry.getValue().getLocaleString("name").getLocaleValue());
            tplInfo.setType("A");
            tplInfo.setBizType("0");
            tplList.add(tplInfo);
        }
        return tplList;
    }
}
