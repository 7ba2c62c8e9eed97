// Stand-in for the platform's access to old-style print templates (rows of bos_oldprinttpl).
package kd.bos.print.business.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OldPrintTemplateUtil {
    private static final String ENTITY = "bos_oldprinttpl";

    public static Map<Object, DynamicObject> loadFromCache(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, selectFields, filters);
    }

    public static DynamicObjectCollection query(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY, selectFields, filters);
    }

    /** The old template's metadata (its bound entity is basedatafield), or null. */
    public static PrintMetadata findOldPrintMetadata(String tplId) {
        DynamicObject row = loadSingleFromCache("id,number,name,bizappid,basedatafield", new QFilter[]{new QFilter("id", "=", tplId)});
        if (row == null) {
            return null;
        }
        PrintMetadata meta = new PrintMetadata();
        meta.setId(row.getString("id"));
        meta.setKey(row.getString("number"));
        meta.setName(new LocaleString(row.getString("name")));
        meta.setBizappId(row.getString("bizappid"));
        meta.setEntityId(row.getString("basedatafield_id"));
        return meta;
    }
}
