// Stand-in for the platform's report column group (a header over child columns).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
	private String fieldKey;
	private final List<AbstractReportColumn> children = new ArrayList<>();

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}
