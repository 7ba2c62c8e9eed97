// Stand-in for the platform's report list control: its report model (columns, rows), grid state and user grid setting.
package kd.bos.report;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
	private IReportListModel reportModel;
	private final GridState entryState = new GridState();
	private final ReportListProxy reportListProxy = new ReportListProxy();

	public IReportListModel getReportModel() { return reportModel; }
	/** The model the report's query filled. */
	public void setReportModel(IReportListModel reportModel) { this.reportModel = reportModel; }
	public GridState getEntryState() { return entryState; }
	public ReportListProxy getReportListProxy() { return reportListProxy; }

	public IDataModel getModel() {
		return getView().getModel();
	}
}
