// Stand-in for the platform's list view interface (its bill form and selected rows).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** Asks the client for the grid's current columns (a client command). */
    default void requestGridInfo() {
        executeClientCommand("requestGridInfo");
    }
}
