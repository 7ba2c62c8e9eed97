/*
 * Picks the print template id for one bill by checking sources in a fixed order, and stops at the
 * first one that is not blank. The first source is the per-bill-type rows in a print setting map.
 * The second is the default template number held on the bill's type object. The last is the
 * setting map's own default template. The bill's type is found in two steps: billidToBillTypeId
 * gives the type id, and billTypeObjCache gives the type object for that id. Template numbers
 * become form ids through MetadataDao.getIdByNumber. isContainBillType decides whether the two
 * bill-type steps run at all.
 */
package kd.bos.form.operate.printop;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.sdk.annotation.SdkPublic;

/**
 * 打印控件判断逻辑类
 */
@SdkPublic
public class PrintTemplateMatcher {
    
    /**
     * Keys read from this map are "basesetting" (a list of bill-type rows), "templateid",
     * "template" and "selecttpl".
     */
    Map<String, Object> printSetting;
    Map<Long, DynamicObject> billTypeObjCache;
    /**
     * Maps a bill's primary key to its bill type id, and both bill-type lookups consult it first.
     */
    Map<Object,Long> billidToBillTypeId;
    boolean isContainBillType;
    
    public PrintTemplateMatcher(Map<String, Object> printSetting,
            Map<Long, DynamicObject> billTypeObjCache,
            Map<Object,Long> billidToBillTypeId,boolean isContainBillType) {
        super();
        this.printSetting = printSetting;
        this.billidToBillTypeId = billidToBillTypeId;
        this.billTypeObjCache = billTypeObjCache;
        this.isContainBillType = isContainBillType;
    }  

    /**
     * Returns "" when the cached bill type has no defprinttemplate number. Returns null when the
     * bill type is not cached or the number resolves to no id. findMatchedPrintTemplate treats
     * both results as blank and moves on.
     */
    public String getTemplateByDefault(Object currentPKid) {
        String templateId = null;
        Long billTypeId = billidToBillTypeId.get(currentPKid);
        DynamicObject billTypeObj = billTypeObjCache.get(billTypeId);
        if (billTypeObj != null) {
            String templateNumber = billTypeObj.getString("defprinttemplate");
            if (StringUtils.isBlank(templateNumber)) {
                return "";
            }
            String idByNumber;
            if (StringUtils.isNotBlank(idByNumber = MetadataDao.getIdByNumber(templateNumber, MetaCategory.Form))) {
                templateId = idByNumber;
            }
        }
        return templateId;
    }

    /**
     * Returns the templateid of the first "basesetting" row whose billtypeid string equals the
     * bill's type id in text form. For example, a type id of 1001L matches a row whose billtypeid
     * is "1001". Rows with a blank templateid are skipped.
     */
    public String getTemplateBySetting(Object currentPKid) {
        if (printSetting == null) {
            return "";
        }
        // Each row's billtypeid and templateid are cast to String, so a row that holds any other
        // type there throws ClassCastException.
        List<Map<String, Object>> billTypePrintControls = (List<Map<String, Object>>) printSetting.get("basesetting");
        if (billTypePrintControls == null) {
            return "";
        }
        for (Map<String, Object> billTypePrintControl : billTypePrintControls) {
            String billtypeid = (String) billTypePrintControl.get("billtypeid");
            String templateid = (String) billTypePrintControl.get("templateid");
            Long billtypeidInCache = billidToBillTypeId.get(currentPKid);
            if (null != billtypeidInCache
                    && StringUtils.isNotBlank(templateid)
                    && Objects.equals(billtypeid, billtypeidInCache.toString()))
            {
                return templateid;
            }
        }
        return "";
    }
    
    /**
     * The order of precedence is an explicit "templateid", then the "template" number, then the
     * "selecttpl" number. For example, with templateid blank, template blank and selecttpl "T01",
     * the id looked up for "T01" is returned. If that lookup is blank, the method returns "".
     */
    public String getDefaultTemplateBySetting() {
        Object defaultTemplate = printSetting.get("template");
        Object defaultTemplateId = printSetting.get("templateid");
        Object selectTpl = printSetting.get("selecttpl");
        if(StringUtils.isBlank(defaultTemplateId)){
            if(StringUtils.isBlank(defaultTemplate)){
                defaultTemplate= selectTpl; 
            }
            if(StringUtils.isNotBlank(defaultTemplate)){
                Object templateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                defaultTemplateId=templateId;
            }
        }
        return StringUtils.isNotBlank(defaultTemplateId)?defaultTemplateId.toString():"";
    }
    
    /**
     * With bill types on, the order is setting row, then bill type default, then setting default.
     * Without bill types, only the setting default is used.
     */
    public String findMatchedPrintTemplate(Object pkid) {
        String template = "";
        if(isContainBillType){
            template = getTemplateBySetting(pkid);
            if (StringUtils.isNotBlank(template)) return template;
            template = getTemplateByDefault(pkid);
            if (StringUtils.isNotBlank(template)) return template;
            template = getDefaultTemplateBySetting();
            
        }else{
            template = getDefaultTemplateBySetting();
        }
        return template;
    }

}
