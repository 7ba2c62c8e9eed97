// Stand-in for the platform's user grid configuration row (a column's hidden flag, with child columns).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class GridConfigurationRow {
	private String fieldKey;
	private boolean hide;
	private final List<GridConfigurationRow> children = new ArrayList<>();

	public String getFieldKey() { return fieldKey; }
	public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
	public boolean isHide() { return hide; }
	public void setHide(boolean hide) { this.hide = hide; }
	public List<GridConfigurationRow> getChildren() { return children; }
}
