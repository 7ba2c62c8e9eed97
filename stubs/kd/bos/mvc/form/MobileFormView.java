// Stand-in for the platform's mobile form view.
package kd.bos.mvc.form;

import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {
}
