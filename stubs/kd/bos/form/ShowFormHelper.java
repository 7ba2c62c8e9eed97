// Stand-in for the platform's form-opening helper.
package kd.bos.form;

public class ShowFormHelper {
    /** The business app of the form: the one it was opened with, else the one its form config names. */
    public static String getBizAppId(FormShowParameter param) {
        String appId = param.getAppId();
        return appId != null && !appId.isEmpty() ? appId : param.getFormConfig().getAppId();
    }
}
