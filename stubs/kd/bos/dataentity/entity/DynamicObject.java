// Stand-in for the platform's dynamic entity: a map of property name -> value with a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    @Override
    public DynamicObjectType getDataEntityType() { return type; }

    /** The values held, by lower-case property name. */
    public Map<String, Object> getValues() { return values; }

    public boolean containsProperty(String name) {
        String key = name.toLowerCase();
        return values.containsKey(key) || type.getProperties().containsKey(key);
    }

    /** Reads a property; "x.y" reads y of the referenced object x, "x_id" and "x.id" read x's pk. */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            return "id".equals(rest) ? ref : null;
        }
        if (key.endsWith("_id") && key.length() > 3) {
            Object ref = get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    /** Sets a property; a reference field set by its pk holds the referenced row, or an object with just that pk. */
    public void set(String name, Object value) {
        String key = name.toLowerCase();
        String refEntity = type.getReferenceEntity(key);
        if (refEntity != null && "".equals(value)) {
            value = null; // an empty pk clears the reference
        }
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = refEntity.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(value, refEntity);
            if (ref == null) {
                ref = new DynamicObject(new DynamicObjectType(refEntity));
                ref.set("id", value);
            }
            value = ref;
        }
        values.put(key, value);
    }

    /**
     * In this stub the pk is always the value stored under "id"; the platform reads whichever
     * property the entity type declares as its primary key.
     */
    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            values.put(name.toLowerCase(), c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
