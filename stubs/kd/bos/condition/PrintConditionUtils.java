// Stand-in for the platform's print-condition picker: opens the template picker for bills a print condition left open.
package kd.bos.condition;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.print.PrintJob;

public class PrintConditionUtils {

    /**
     * Opens bos_selecttemplate for the unmatched bills (all bills when none is unmatched), with the jobs already
     * matched, the templates not to offer, and, when the user is to choose how to print, the matched templates.
     */
    public static void showSelectPrintNew(IFormView view, String entityId, String printType, List<PrintJob> printJobs,
            List<Object> unMatchBillIds, List<String> unUseTempIds, Set<String> matchIds, boolean isShowPrintType,
            boolean showSelectPrintForm, List<Object> pkIds) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", entityId);
        param.setCustomParam("type", printType);
        param.setCustomParam("sortPkids", pkIds);
        param.setCustomParam("pkids", unMatchBillIds == null || unMatchBillIds.isEmpty() ? pkIds : unMatchBillIds);
        param.setCustomParam("newPrintJobs", SerializationUtils.toJsonString(printJobs));
        param.setCustomParam("invisibleFilterTemplateId", SerializationUtils.toJsonString(unUseTempIds));
        param.setCustomParam("isShowPrintType", isShowPrintType);
        param.setCustomParam("matchFilterTemplateId", SerializationUtils.toJsonString(matchIds));
        param.setCustomParam("showSelectPrintForm", showSelectPrintForm);
        param.setCustomParam("extParam", view.getFormShowParameter().getCustomParam("extParam"));
        view.showForm(param);
    }
}
