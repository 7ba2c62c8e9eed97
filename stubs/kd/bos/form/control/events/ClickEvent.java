// Stand-in for the platform's click event (source: the control clicked).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ClickEvent extends EventObject {
    public ClickEvent(Object source) {
        super(source);
    }
}
