/*
 * Handles the no-default-printer confirm box: Yes on a form view runs that view's printsetting
 * operation, and any other answer or source does nothing.
 */
package kd.bos.form.plugin.print;

import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * 未设置默认打印机的确认框回调：“去设置”打开打印设置，“取消”不处理
 */
public class PrintConfirmCallBackListener implements IConfirmCallBack {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 事件源为弹出确认框的视图
        if (MessageBoxResult.Yes == event.getResult() && event.getSource() instanceof IFormView) {
            ((IFormView) event.getSource()).invokeOperation("printsetting");
        }
    }
}
