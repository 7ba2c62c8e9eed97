// Stand-in for the platform's bill view: a form view on a bill entity.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
}
