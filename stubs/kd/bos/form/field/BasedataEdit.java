// Stand-in for the platform's base data field (F7 picker) control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.IMobileView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;

public class BasedataEdit extends FieldEdit {
    private String baseEntityId;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /**
     * A person opening the F7 list of this field: the listeners adjust the list's parameters and
     * filters (or cancel); unless cancelled the list form is shown from the field's view.
     */
    public BeforeF7SelectEvent showF7() {
        ListShowParameter param = getView() instanceof IMobileView ? new MobileListShowParameter() : new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(baseEntityId);
        param.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, param);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        if (!evt.isCancel() && getView() != null) {
            getView().showForm(param);
        }
        return evt;
    }
}
