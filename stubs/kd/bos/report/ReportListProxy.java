// Stand-in for the platform's report list proxy: the user's grid configuration (column order, hidden columns).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.GridConfigurationRow;

public class ReportListProxy {
	private final List<GridConfigurationRow> userGridConfigRows = new ArrayList<>();

	public List<GridConfigurationRow> getUserGridConfigRows() {
		return userGridConfigRows;
	}
}
