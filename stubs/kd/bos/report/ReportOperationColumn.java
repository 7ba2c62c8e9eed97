// Stand-in for the platform's report operation (link/button) column.
package kd.bos.report;

import kd.bos.entity.report.ReportColumn;

public class ReportOperationColumn extends ReportColumn {
}
