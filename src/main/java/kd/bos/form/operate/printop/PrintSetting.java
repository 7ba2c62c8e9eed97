/*
 * Opens the print settings form for the current view, and needs no selected data. Mobile views get
 * a floating bos_mobileprintsetting form with form and entity ids, after first running
 * clientpreview on the current form to obtain a task id. Other views get a modal bos_printsetting
 * form with the form id, the kind of view and the operation parameters.
 */
package kd.bos.form.operate.printop;

import java.util.Arrays;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.report.IReportView;

public class PrintSetting extends FormOperate {
	private static Log log = LogFactory.getLog(PrintSetting.class);
	
	@Override
	public boolean needSelectData() {
		
		return false;
	}


	@SuppressWarnings("unused")
	@Override
	protected OperationResult invokeOperation() {
		OperationResult result = new OperationResult();
		
		IFormView view = getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// The form config's entity type is the default form id; PC lists and mobile lists replace
		// it below.
		String formId = formShowParameter.getFormConfig().getEntityTypeId();
		if(view instanceof IMobileView) {
			// Mobile lists take both ids from the billlistap control, and nothing opens when that
			// control is absent.
			if(view instanceof IMobileListView) {
				BillList billList = view.getControl("billlistap");
				if(billList == null) {
					return result;
				}
				String entityId = billList.getEntityId();
				formId = billList.getBillFormId();
				showMobilePrintSetting(formId, entityId);
				return result;
			}else {
				// Other mobile views use the form config's entity type for both the form id and
				// the entity id.
				String entityId = formShowParameter.getFormConfig().getEntityTypeId();
				showMobilePrintSetting(formId, entityId);
				return result;
			}
		}else {
			// The simple interface name IListView, IReportView or IFormView is passed as formtype
			// to describe the calling view.
			Object type = "";
			if(view instanceof IListView) {
				// PC lists pass the list's entity type id as the form id.
				formId = ((ListView) view).getEntityTypeId();
				type = IListView.class.getSimpleName();
			}else if(view instanceof IReportView){
				type = IReportView.class.getSimpleName();
			}else {
				type =  IFormView.class.getSimpleName();
			}
			showPrintSetting(formId, type);
		}
		
		return result;
	}

	private void showPrintSetting(String formId, Object type) {
		FormShowParameter param = new FormShowParameter();

		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bos_printsetting");
		param.setCustomParam("formid", formId);
		param.setCustomParam("formtype", type);
		param.setCustomParam("PrintSettingOpParam", getParameter());

		getView().showForm(param);
	}

	
	/**
	 * SKIP_VALIDATE, SPECIFY_PKID and SPECIFY_SETTING_TPL are set on the current form while
	 * "clientpreview" runs, so the preview task id can be passed to the settings form.
	 */
	private void showMobilePrintSetting(String formId, String entityId) {
		MobileFormShowParameter param = new MobileFormShowParameter();

		param.getOpenStyle().setShowType(ShowType.Floating);
		param.setFormId("bos_mobileprintsetting");
		param.setCustomParam("formid", formId);
		param.setCustomParam("entityid", entityId);
		param.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());	
		getView().getFormShowParameter().setCustomParam("SKIP_VALIDATE", "true");
		try {
			Object pkValue = getView().getModel().getDataEntity().getPkValue();
			getView().getFormShowParameter().setCustomParam("SPECIFY_PKID", pkValue);
			getView().getFormShowParameter().setCustomParam("SPECIFY_SETTING_TPL", true);
			OperationResult operationResult = getView().invokeOperation("clientpreview");
			// The task id is read from the custom data of the clientpreview result.
			param.setCustomParam("taskId", operationResult.getCustomData().get("taskId"));
		} catch (Exception e) {
			// A failure is only logged, so the settings form still opens, without a task id.
			log.error(e);
		} finally {
			// Removal in finally drops the three flags even when clientpreview throws, so later
			// operations on this form run without them.
			getView().getFormShowParameter().getCustomParams().keySet().removeAll(Arrays.asList("SKIP_VALIDATE", "SPECIFY_PKID", "SPECIFY_SETTING_TPL"));
		}
		getView().showForm(param);
		
	}
}
