package kd.bos.form.plugin.print;

import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Close callback that a print job names when its opener gave none. The progress form and the task
 * click show the print result themselves, so nothing is left to do when the task's page closes.
 */
public class PrintCloseCallBack implements ICloseCallBack {

    /**
     * Left empty on purpose. Anything added here would run on every close of a print page whose
     * opener gave no callback.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
