// Stand-in for the platform's field property of an entity (one table column).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public FieldProp(String name) {
        super(name, Object.class, null);
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(getName());
    }
}
