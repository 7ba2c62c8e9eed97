// Stand-in for the platform's list of dynamic entities.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    /**
     * The parent is dropped here; the platform's collection keeps it as its parent.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> items) {
        super(items);
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(type == null ? new DynamicObjectType() : type);
        add(obj);
        return obj;
    }
}
