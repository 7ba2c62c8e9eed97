// Stand-in for the platform's big-integer field property.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp(String name) {
        super(name);
    }
}
