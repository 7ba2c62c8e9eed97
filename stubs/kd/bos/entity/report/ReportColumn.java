// Stand-in for the platform's report leaf column (field key, width, hidden flag).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.NumberFormatProvider;

public class ReportColumn extends AbstractReportColumn {
	private String fieldKey;
	private boolean hide;
	private LocaleString width;

	public static NumberFormatProvider initNumberFormatProvider(DynamicObjectCollection data, List<ReportColumn> cols) {
		return new NumberFormatProvider();
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}
}
