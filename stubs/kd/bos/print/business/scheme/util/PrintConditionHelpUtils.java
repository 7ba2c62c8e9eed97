// Stand-in for the platform's checks on a print condition (parse its rows, their templates, template permission).
package kd.bos.print.business.scheme.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.print.ComplexSettingItem;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;

public class PrintConditionHelpUtils {

    /** (true, rows) when the condition holds at least one row; (false, null) otherwise. */
    public static Tuple<Boolean, Object> validateCondition(Map<String, Object> printConditionMap) {
        if (printConditionMap == null || StringUtils.isBlank(printConditionMap.get("conditions"))) {
            return Tuple.create(false, null);
        }
        List<ComplexSettingItem> items = SerializationUtils.fromJsonStringToList(
                printConditionMap.get("conditions").toString(), ComplexSettingItem.class);
        if (items == null || items.isEmpty()) {
            return Tuple.create(false, null);
        }
        return Tuple.create(true, items);
    }

    /** Messages for enabled rows without a template, and the templates of the enabled rows. */
    public static Tuple<StringBuilder, List<String>> checkCondition(List<ComplexSettingItem> items) {
        StringBuilder msg = new StringBuilder();
        List<String> tplIds = new ArrayList<>(10);
        for (ComplexSettingItem item : items) {
            if (!item.isEnable()) {
                continue;
            }
            if (StringUtils.isBlank(item.getFiltertemplateid())) {
                msg.append(item.getFiltername()).append(": no template. ");
            } else if (!tplIds.contains(item.getFiltertemplateid())) {
                tplIds.add(item.getFiltertemplateid());
            }
        }
        return Tuple.create(msg, tplIds);
    }

    /** The given templates that are enabled in the template manage tool and, under template org isolation, permitted to the user. */
    public static List<String> checkTemplatePerm(String entityId, List<String> tplIds) {
        List<String> result = new ArrayList<>(10);
        if (tplIds == null || tplIds.isEmpty()) {
            return result;
        }
        Set<String> enabled = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_manageprinttpl", "printtplid.id,enable",
                new QFilter[]{new QFilter("printtplid.id", "in", tplIds)})) {
            String enable = row.getString("enable");
            if (StringUtils.isBlank(enable) || "1".equals(enable)) {
                enabled.add(row.getString("printtplid.id"));
            }
        }
        Set<String> permitted = PrintParamUtils.isTemplateOrgIsolated()
                ? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(entityId).keySet() : null;
        for (String tplId : tplIds) {
            if (enabled.contains(tplId) && (permitted == null || permitted.contains(tplId))) {
                result.add(tplId);
            }
        }
        return result;
    }
}
