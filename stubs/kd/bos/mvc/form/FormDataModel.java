// Stand-in for the platform's form data model: a map-backed header object with entry rows created on
// demand; setting a value raises propertyChanged on the view's plug-ins.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changeListener;
    /** entry field -> entry key; an entry field belongs to the entry whose rows were made last when first set */
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> textFields = new HashSet<>();
    private String lastEntry;

    public FormDataModel(String entityName, Consumer<PropertyChangedArgs> changeListener) {
        this.dataEntity = new DynamicObject(new DynamicObjectType(entityName));
        this.changeListener = changeListener;
        // a new form's data starts with the field defaults of its entity's table, where schema.sql has one
        StandInDatabase.columnDefaults(entityName).forEach(dataEntity::set);
    }

    /** Declares a reference (base data) field, so a pk set on it reads back as the referenced object. */
    public void addReference(String key, String refEntity) {
        dataEntity.getDynamicObjectType().addReference(key, refEntity);
    }

    /** Declares a text field, so a value set on it is kept as its text. */
    public void addTextField(String key) {
        textFields.add(key.toLowerCase());
    }

    private Object typed(String key, Object value) {
        return value != null && textFields.contains(key.toLowerCase()) ? value.toString() : value;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOfField.get(key.toLowerCase());
        if (entry == null) {
            return null;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        dataEntity.set(key, typed(key, value));
        fireChanged(key, -1, dataEntity, old);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOfField.computeIfAbsent(key.toLowerCase(), k -> lastEntry);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        while (rows.size() <= rowIndex) {
            rows.addNew();
        }
        DynamicObject row = rows.get(rowIndex);
        Object old = row.get(key);
        row.set(key, typed(key, value));
        fireChanged(key, rowIndex, row, old);
    }

    private void fireChanged(String key, int rowIndex, DynamicObject obj, Object old) {
        Object value = obj.get(key);
        if (Objects.equals(pk(old), pk(value))) {
            return;
        }
        ChangeData change = new ChangeData(rowIndex, obj, old, value);
        changeListener.accept(new PropertyChangedArgs(this, new DynamicSimpleProperty(key, Object.class, null),
                new ChangeData[] {change}));
    }

    /** A base data value is the same while its pk is. */
    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The entity type of the model's entity, read from its table. */
    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(dataEntity.getDynamicObjectType().getName());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        Object rows = dataEntity.get(entryKey);
        if (rows == null) {
            rows = new DynamicObjectCollection(new DynamicObjectType(entryKey), dataEntity);
            dataEntity.set(entryKey, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        lastEntry = entryKey;
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
        lastEntry = entryKey;
    }

    /** The current user's saved setting of a key. */
    @Override
    public String getCurrUserSetting(String settingKey) {
        return UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), settingKey);
    }
}
