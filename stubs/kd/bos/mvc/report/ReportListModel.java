// Stand-in for the platform's report list model: the report's columns and the rows its query returned.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;

public class ReportListModel implements IReportListModel {
	private final List<AbstractReportColumn> columns;
	private final DynamicObjectCollection rows;

	public ReportListModel(List<AbstractReportColumn> columns, DynamicObjectCollection rows) {
		this.columns = new ArrayList<>(columns);
		this.rows = rows;
	}

	@Override
	public List<AbstractReportColumn> getColumns() { return columns; }

	@Override
	public int getRowCount() { return rows.size(); }

	/** Rows start..start+count-1 (zero-based). */
	public DynamicObjectCollection getRowData(int start, int count) {
		DynamicObjectCollection page = new DynamicObjectCollection();
		page.addAll(rows.subList(start, Math.min(start + count, rows.size())));
		return page;
	}

	/** The stand-in's reports are queried without parameters. */
	@Override
	public Object getReportQueryParam() { return null; }

	@Override
	public Object getOtherQueryParam() { return null; }
}
