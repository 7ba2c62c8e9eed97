// Stand-in for the platform's mobile bill view.
package kd.bos.mvc.bill;

import kd.bos.form.IMobileView;

public class MobileBillView extends BillView implements IMobileView {
}
