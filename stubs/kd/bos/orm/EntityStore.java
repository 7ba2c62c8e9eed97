// Stand-in engine behind ORM and the service helpers: an entity is the table (or view) of that name.
package kd.bos.orm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private EntityStore() {
    }

    /** The column of an entity field: the column of that name, or for "x.id"/"x_id" the reference column x. */
    public static String column(String entity, String field) {
        List<String> cols = StandInDatabase.columns(entity);
        String k = field.trim().toLowerCase();
        if (cols.contains(k)) {
            return "\"" + k + "\"";
        }
        if ((k.endsWith(".id") || k.endsWith("_id")) && cols.contains(k.substring(0, k.length() - 3))) {
            return "\"" + k.substring(0, k.length() - 3) + "\"";
        }
        throw new IllegalArgumentException("entity " + entity + " has no field " + field);
    }

    private static String where(String entity, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " where " : " and ").append(f.toSql(p -> column(entity, p), params));
                }
            }
        }
        return sb.toString();
    }

    private static String orderBy(String entity, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" order by ");
        String[] parts = orderBy.split(",");
        for (int i = 0; i < parts.length; i++) {
            String[] w = parts[i].trim().split("\\s+");
            sb.append(i == 0 ? "" : ", ").append(column(entity, w[0])).append(w.length > 1 ? " " + w[1] : "");
        }
        return sb.toString();
    }

    private static List<String> fields(String entity, String fields) {
        Set<String> list = new LinkedHashSet<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            list.addAll(StandInDatabase.columns(entity));
        } else {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim().toLowerCase());
                }
            }
        }
        return new ArrayList<>(list);
    }

    private static List<Object[]> rows(String sql, List<Object> params, int width) {
        try (PreparedStatement ps = StandInDatabase.prepare(sql, params.toArray()); ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[width];
                for (int i = 0; i < width; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Flat rows: one property per selected field, named as selected ("org.id" stays "org.id"). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> fields = fields(entity, selectFields);
        StringBuilder sql = new StringBuilder("select ");
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(column(entity, fields.get(i)));
            type.addProperty(new DynamicSimpleProperty(fields.get(i), Object.class, null));
        }
        List<Object> params = new ArrayList<>();
        sql.append(" from \"").append(entity.toLowerCase()).append('"').append(where(entity, filters, params))
                .append(orderBy(entity, orderBy)).append(top > 0 ? " limit " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : rows(sql.toString(), params, fields.size())) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < fields.size(); i++) {
                obj.getValues().put(fields.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    /** The entity type: one property per column; a column x with "x.*" columns beside it is a reference field. */
    public static DynamicObjectType type(String entity) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String c : StandInDatabase.columns(entity)) {
            int dot = c.indexOf('.');
            if (dot < 0) {
                type.addProperty(new DynamicSimpleProperty(c, Object.class, null));
            } else {
                type.addReference(c.substring(0, dot), "");
            }
        }
        return type;
    }

    /** Rows as entities with the selected fields and id (all when none is named); reference fields hold their referenced object (or null), "x_id" the stored pk. */
    public static List<DynamicObject> load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> cols = StandInDatabase.columns(entity);
        Set<String> picked = new HashSet<>(Collections.singleton("id"));
        for (String f : fields(entity, selectFields)) {
            picked.add(column(entity, f).replace("\"", "").split("\\.")[0]);
        }
        DynamicObjectType type = type(entity);
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(cols.get(i)).append('"');
        }
        List<Object> params = new ArrayList<>();
        sql.append(" from \"").append(entity.toLowerCase()).append('"').append(where(entity, filters, params))
                .append(orderBy(entity, orderBy));
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] row : rows(sql.toString(), params, cols.size())) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < cols.size(); i++) {
                String c = cols.get(i);
                if (c.indexOf('.') >= 0 || !picked.contains(c)) {
                    continue;
                }
                if (type.getReferenceEntity(c) == null) {
                    obj.getValues().put(c, row[i]);
                    continue;
                }
                int idCol = cols.indexOf(c + ".id");
                DynamicObject ref = null;
                if (row[i] != null && (idCol < 0 || row[idCol] != null)) {
                    ref = new DynamicObject(new DynamicObjectType(c));
                    ref.getValues().put("id", row[i]);
                    for (int j = 0; j < cols.size(); j++) {
                        if (cols.get(j).startsWith(c + ".")) {
                            ref.getValues().put(cols.get(j).substring(c.length() + 1), row[j]);
                        }
                    }
                }
                obj.getValues().put(c, ref);
                obj.getValues().put(c + "_id", row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    /** Inserts or updates the rows of a table entity by pk; returns the pks. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int n = 0; n < objs.length; n++) {
            DynamicObject obj = objs[n];
            String entity = obj.getDataEntityType().getName();
            if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
                obj.set("id", kd.bos.db.DB.genLongId(entity));
            }
            List<String> cols = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (String c : StandInDatabase.columns(entity)) {
                if (c.indexOf('.') >= 0) {
                    continue;
                }
                Map<String, Object> values = obj.getValues();
                if (values.containsKey(c)) {
                    Object v = values.get(c);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    } else if (v instanceof ILocaleString) {
                        v = ((ILocaleString) v).getLocaleValue();
                    }
                    cols.add('"' + c + '"');
                    params.add(v);
                }
            }
            String sql = "merge into \"" + entity.toLowerCase() + "\" (" + String.join(",", cols) + ") key (\"id\") values ("
                    + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
            try (PreparedStatement ps = StandInDatabase.prepare(sql, params.toArray())) {
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
            pks[n] = obj.getPkValue();
        }
        return pks;
    }
}
