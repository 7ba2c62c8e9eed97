// Stand-in for the platform's print result page: shows pictures in the client's picture viewer.
package kd.bos.print.business.designer.plugin;

import kd.bos.form.IFormView;

public class PrintResultPlugin {
    public static void showPictureView(IFormView view, String[] srcs, int index) {
        view.executeClientCommand("showPictureView", srcs, index);
    }
}
