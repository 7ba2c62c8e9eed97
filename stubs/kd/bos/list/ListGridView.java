// Stand-in for the platform's list grid: its columns are the list columns its form declares.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.Registration;

public class ListGridView extends Container {

    @Override
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        // Takes all the form's list columns, while the platform gives only this grid's own
        // children.
        for (String key : Registration.getControls(getView().getFormShowParameter().getFormId()).keySet()) {
            Control control = getView().getControl(key);
            if (control instanceof ListColumn) {
                ListColumn column = (ListColumn) control;
                if (column.getListFieldKey() == null) {
                    column.setListFieldKey(key);
                }
                items.add(column);
            }
        }
        return items;
    }
}
