// Stand-in for the platform's primary key property of an entity.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String name) {
        super(name);
    }

    public ValueComparator getValueComparator() {
        return new ValueComparator();
    }

    /** Tells an empty pk (null, blank, zero: a record not saved yet) from a real one. */
    public static class ValueComparator {
        public boolean compareValue(Object value) {
            return value == null || value.toString().trim().isEmpty()
                    || (value instanceof Number && ((Number) value).longValue() == 0L);
        }
    }
}
