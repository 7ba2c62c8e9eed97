// Stand-in for the platform's value of a saved filter row.
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
