/*
 * Static helpers for the print designer's data-source forms. They map a data-source type code to
 * the form id of its editor, turn DynamicObject values into JSON and back with DcJsonSerializer,
 * and build a field tree from an entity's stored metadata. The type map is filled once in the
 * static block and shared by every caller. The two JSON helpers are a pair: text from
 * toDynamicObjectJson is meant to be read back with toDynamicObject using the matching entity
 * type.
 */
package kd.bos.designer.property.print;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public class CustomDataSourceHelper {

    protected static final String TYPE_ENTITY = "1";

    protected static final String TYPE_CUSTOM = "2";

    protected static final String TYPE_JOIN = "3";

    /**
     * Shared static map filled in the static block below; keys are the TYPE_* codes and values are
     * editor form ids.
     */
    protected static Map<String, String> types = new HashMap<>();

    static {
        types.put(TYPE_ENTITY, "ide_editdatasource");
        types.put(TYPE_JOIN, "ide_dsrelationship");
        types.put(TYPE_CUSTOM, "ide_editcustomdatasource");
    }

    /**
     * 根据数据源类型获取编辑界面标识
     * 
     * @param type 数据源类型
     * @return 编辑界面标识
     */
    protected static String getEntityId(String type) {
        // Returns null for any code other than the three registered ones, e.g. "4".
        return types.get(type);
    }

    protected static DynamicObject toDynamicObject(String value, MainEntityType entityType) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // The binder maps JSON properties onto entityType, so the text must have been written for
        // that type; the result is cast to DynamicObject.
        return (DynamicObject)jser.deserializeFromString(value, null);

    }

    protected static String toDynamicObjectJson(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Full locale values keep every language of multilingual fields, and turning off
        // only-DB-property mode also writes properties that have no database column.
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(obj, null);
    }

    protected static TreeNode getFieldTreeNode(String entityId) {
        // Resolves the entity number to its metadata id, then reads the full entity metadata; the
        // tree root is labelled with the entity name in the current locale.
        String id = MetadataDao.getIdByNumber(entityId, MetaCategory.Entity);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
        TreeNode root = entityMetadataUtil.getFieldList(entityMeta, entityMeta.getName().getLocaleValue());
        // Clearing the parent id makes the root a top-level node, and setExpend(true) marks it as
        // expanded.
        root.setParentid(null);
        root.setExpend(true);
        return root;
    }
}
