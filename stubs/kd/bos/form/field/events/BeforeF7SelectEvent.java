// Stand-in for the platform's event before an F7 list opens (its parameters and extra filters).
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

/**
 * In this stub, getProperty builds a new property typed Object and named by the key of the control
 * that raised the event; the platform gives the field's own entity property.
 */
public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    /** The property of the field whose F7 opens. */
    public IDataEntityProperty getProperty() {
        return new DynamicSimpleProperty(((Control) getSource()).getKey(), Object.class, null);
    }

    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }

    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
