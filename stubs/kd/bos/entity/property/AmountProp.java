// Stand-in for the platform's amount field property.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    public AmountProp(String name) {
        super(name);
    }
}
