// Stand-in for the platform's entity type: read from the entity's table, one property per column, pk "id".
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.PKFieldProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public PKFieldProp getPrimaryKey() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof PKFieldProp) {
                return (PKFieldProp) p;
            }
        }
        return null;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }
}
