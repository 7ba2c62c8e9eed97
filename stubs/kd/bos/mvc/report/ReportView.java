// Stand-in for the platform's report view: a form view whose report list is the ReportList control its form declares.
package kd.bos.mvc.report;

import kd.bos.export.IExportExcelOperate;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Registration;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;

public class ReportView extends FormView implements IReportView, IExportExcelOperate {

	public ReportList getReportList() {
		for (String key : Registration.getControls(getFormShowParameter().getFormId()).keySet()) {
			Control control = getControl(key);
			if (control instanceof ReportList) {
				return (ReportList) control;
			}
		}
		return null;
	}
}
