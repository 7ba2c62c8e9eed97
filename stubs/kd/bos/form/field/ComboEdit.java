// Stand-in for the platform's combo box field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    /** The items offered to the person, replacing the ones given before. */
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
    public List<ComboItem> getComboItems() { return comboItems; }
}
