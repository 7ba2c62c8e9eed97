// Stand-in for the platform's answer of the client to a client method call.
package kd.bos.form;

import java.util.Map;

public class ClientMethodResult {
    private final boolean success;
    private final Map<Object, Object> result;

    public ClientMethodResult(boolean success, Map<Object, Object> result) {
        this.success = success;
        this.result = result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Map<Object, Object> getResult() {
        return result;
    }
}
