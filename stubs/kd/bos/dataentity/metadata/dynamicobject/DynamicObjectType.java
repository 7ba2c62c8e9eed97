// Stand-in for the platform's dynamic entity type: a name, its properties and its reference fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** reference field name -> referenced entity name ("" when not known) */
    private final Map<String, String> references = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public DataEntityPropertyCollection getProperties() { return properties; }

    public void addProperty(IDataEntityProperty property) {
        if (!properties.containsKey(property.getName())) {
            properties.add(property);
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public void addReference(String name, String refEntity) {
        references.put(name.toLowerCase(), refEntity == null ? "" : refEntity);
    }

    /** The referenced entity of a reference field, "" if unknown, null when the field is no reference. */
    public String getReferenceEntity(String name) {
        return references.get(name.toLowerCase());
    }
}
