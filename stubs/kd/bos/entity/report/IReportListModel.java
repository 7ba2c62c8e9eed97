// Stand-in for the platform's report list model interface.
package kd.bos.entity.report;

import java.util.List;

public interface IReportListModel {
	List<AbstractReportColumn> getColumns();

	int getRowCount();

	Object getReportQueryParam();

	Object getOtherQueryParam();
}
