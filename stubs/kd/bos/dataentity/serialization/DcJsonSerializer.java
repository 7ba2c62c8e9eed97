// Stand-in for the platform's JSON serializer of dynamic entities (values by property name, nested objects and lists).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    /**
     * The context and the binder's onlyDbProperty flag go unread, so every held value is written;
     * on the platform that flag limits the output to properties stored in the database.
     */
    public String serializeToString(Object obj, Object context) {
        return JSON.toJSONString(toJson(obj), SerializerFeature.WriteMapNullValue);
    }

    private Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).getValues().forEach((k, x) -> map.put(k, toJson(x)));
            return map;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                list.add(toJson(o));
            }
            return list;
        }
        if (v instanceof ILocaleString && !localeValueFull) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public Object deserializeFromString(String json, Object context) {
        return toObject(JSON.parseObject(json), binder.getDynamicObjectType());
    }

    private DynamicObject toObject(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                JSONObject inner = (JSONObject) v;
                v = type.getReferenceEntity(e.getKey()) != null ? toObject(inner, new DynamicObjectType(e.getKey()))
                        : LocaleString.fromMap(inner.toJavaObject(Map.class));
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(e.getKey()), obj);
                for (Object item : (JSONArray) v) {
                    rows.add(toObject((JSONObject) item, rows.getDynamicObjectType()));
                }
                v = rows;
            }
            obj.getValues().put(e.getKey().toLowerCase(), v);
        }
        return obj;
    }
}
