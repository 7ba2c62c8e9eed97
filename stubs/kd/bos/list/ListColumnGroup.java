// Stand-in for the platform's list column group (a header over list columns or further groups).
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {
	private String listFieldKey;

	public String getListFieldKey() { return listFieldKey; }
	public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
}
