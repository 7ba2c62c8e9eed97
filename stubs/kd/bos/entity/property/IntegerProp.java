// Stand-in for the platform's integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name) {
        super(name);
    }
}
