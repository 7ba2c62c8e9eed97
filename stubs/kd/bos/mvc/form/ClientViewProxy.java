// Stand-in for the platform's client page proxy of a view: keeps the actions queued for the browser by name.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final Map<String, Object> _dctactions = new LinkedHashMap<>();

    @Override
    public void addAction(String actionName, Object param) {
        _dctactions.put(actionName, param);
    }

    /** The actions queued, by name, for the host to read. */
    public Map<String, Object> getActions() {
        return _dctactions;
    }
}
