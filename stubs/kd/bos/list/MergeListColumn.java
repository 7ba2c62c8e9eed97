// Stand-in for the platform's merged list column (several list columns shown in one cell).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class MergeListColumn extends ListColumn {
	private final List<Control> items = new ArrayList<>();

	public List<Control> getItems() {
		return items;
	}
}
