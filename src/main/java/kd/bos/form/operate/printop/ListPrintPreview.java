/*
 * Runs print preview for lists and reports. It rejects other views, counts the available rows,
 * asks the grid to send its layout, and opens a bos_papersetting modal set up for preview. When
 * the count is zero, or a report has no list yet, it only shows a "no data" tip.
 */
package kd.bos.form.operate.printop;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.export.IExportExcelOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListController;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;

public class ListPrintPreview extends DefaultDynamicFormOperate {

	/**
	 * Returning false lets the operation run without any selected rows.
	 */
	public boolean needSelectData() {
		return false;
	}

	@Override
	protected OperationResult invokeOperation() {
		OperationResult result = new OperationResult();
		if (!(getView() instanceof IListView) && !(getView() instanceof IReportView)) {

		    this.getView().showTipNotification(ResManager.loadKDString("列表打印操作只能用于列表或者报表的打印。", "ListPrintPreview_1",
		        "bos-noteprint", new Object[0]));
		} else {
			int count = 0;
			if (getView() instanceof IListView) {
				ListController listController = (ListController) getView().getService(IFormController.class);
				count = listController.queryBillDataCount();
			}
			// A report is detected through IExportExcelOperate and then cast to ReportView. Its
			// count is the report model's row count.
			if (getView() instanceof IExportExcelOperate) {
				ReportView rptView = (ReportView) getView();
				ReportList reportList = rptView.getReportList();
				if (reportList == null) {
					getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "ListPrintPreview_0", "bos-noteprint",
							new Object[0]));
					return result;
				}
				count = reportList.getReportModel().getRowCount();
			}
			if (count > 0) {
				IFormView view = this.getView();

				// The grid info is requested before the paper setting form opens.
				if ((view instanceof IReportView)) {
					((IReportView) view).requestGridInfo();
				} else if ((view instanceof IListView)) {
					((IListView) view).requestGridInfo();
				}
				showListPaperSetting();
			} else {
			    getView().showTipNotification(
			        ResManager.loadKDString("没有需要打印的数据。", "ListPrintPreview_0", "bos-noteprint", new Object[0]));
			}
		}
		return result;
	}

	private void showListPaperSetting() {
		String formId = this.getView().getFormShowParameter().getFormId();
		// For a list, the bill's form id is passed instead of the list page's own form id.
		if ((getView() instanceof IListView)) {
			formId = ((ListView) getView()).getBillFormId();
		}
		// The hide flags come from the operation's option variables, default to the string
		// "false", and are passed on as strings.
		String hidePrintUser = getOption().getVariableValue("hidePrintUser", "false");
		String hidePrintTime = getOption().getVariableValue("hidePrintTime", "false");
		String hidePrintPageNum = getOption().getVariableValue("hidePrintPageNum", "false");
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bos_papersetting");
		param.setCustomParam("formid", formId);
		param.setCustomParam("parentpageid", this.getView().getPageId());
		param.setCustomParam("type", "printpreview");
		param.setCustomParam("hidePrintUser", hidePrintUser);
		param.setCustomParam("hidePrintTime", hidePrintTime);
		param.setCustomParam("hidePrintPageNum", hidePrintPageNum);
		this.getView().showForm(param);
	}

}
