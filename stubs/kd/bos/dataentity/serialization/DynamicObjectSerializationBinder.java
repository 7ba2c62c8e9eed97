// Stand-in for the platform's binder that names the entity type a JSON text is read into.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private final DynamicObjectType type;
    private boolean onlyDbProperty = true;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() { return type; }
    public boolean isOnlyDbProperty() { return onlyDbProperty; }
    public void setOnlyDbProperty(boolean onlyDbProperty) { this.onlyDbProperty = onlyDbProperty; }
}
