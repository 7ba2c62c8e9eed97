// Stand-in for the platform's listener of a client method call: the callbacks to run and the operation's options.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public class ClientCallbackListener {
    private Map<String, String> optionVariables;
    private List<ClientCallback> listCallBack;

    public Map<String, String> getOptionVariables() {
        return optionVariables;
    }

    public void setOptionVariables(Map<String, String> optionVariables) {
        this.optionVariables = optionVariables;
    }

    public List<ClientCallback> getListCallBack() {
        return listCallBack;
    }

    public void setListCallBack(List<ClientCallback> listCallBack) {
        this.listCallBack = listCallBack;
    }
}
