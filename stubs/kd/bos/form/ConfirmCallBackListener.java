// Stand-in for the platform's confirm box listener (callback id and the object answered).
package kd.bos.form;

import java.util.Map;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack callBack;
    private Map<String, String> operateOption;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack callBack) {
        this.callBackId = callBackId;
        this.callBack = callBack;
    }

    public String getCallBackId() { return callBackId; }
    public IConfirmCallBack getCallBack() { return callBack; }
    public Map<String, String> getOperateOption() { return operateOption; }
    public void setOperateOption(Map<String, String> operateOption) { this.operateOption = operateOption; }
}
