// Stand-in for the platform's base data (reference) property of an entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name) {
        super(name);
    }
}
