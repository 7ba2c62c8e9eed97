// Stand-in for the platform's container control: the controls added to it at run time, by key.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> addedControls = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();

    /** The controls the form's design puts in this container. */
    public List<Control> getItems() { return items; }

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public void deleteControls(String... keys) {
        List<String> keyList = Arrays.asList(keys);
        addedControls.removeIf(c -> keyList.contains(c.get("key")));
    }

    /** The controls added at run time, as the client gets them. */
    public List<Map<String, Object>> getAddedControls() { return addedControls; }
}
