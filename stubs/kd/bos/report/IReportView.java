// Stand-in for the platform's report view interface.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    /** Asks the client for the grid's current columns (a client command). */
    default void requestGridInfo() {
        executeClientCommand("requestGridInfo");
    }
}
