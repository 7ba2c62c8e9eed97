// Stand-in for the platform's form view (see AbstractFormView for the host mechanics).
package kd.bos.mvc.form;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

public class FormView extends AbstractFormView {
    /** Opens a form as a root page (no parent), the way a person opens it from the menu. */
    public static FormView open(FormShowParameter param) {
        FormView view = new FormView();
        view.openPage(param, null);
        return view;
    }
}
