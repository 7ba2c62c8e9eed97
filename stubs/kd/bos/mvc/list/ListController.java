// Stand-in for the platform's list controller: counts the rows the list shows.
package kd.bos.mvc.list;

import kd.bos.mvc.form.IFormController;

public class ListController implements IFormController {
    private final AbstractListView view;

    public ListController(AbstractListView view) {
        this.view = view;
    }

    /** The number of rows of the list's bill form that pass the list's filters. */
    public int queryBillDataCount() {
        return view.loadData(0, 0).size();
    }
}
