// Stand-in for the platform's price field property.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {

    public PriceProp(String name) {
        super(name);
    }
}
