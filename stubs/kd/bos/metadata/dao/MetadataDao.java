// Stand-in for the platform's design metadata store: forms and their entities are rows of bos_formmeta (one id per design).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

	private static final String META = "bos_formmeta";

	public static String getIdByNumber(String number, MetaCategory category) {
		DynamicObject row = QueryServiceHelper.queryOne(META, "id", new QFilter[] { new QFilter("number", "=", number) });
		return row == null ? null : row.getString("id");
	}

	public static String getNumberById(String id) {
		DynamicObject row = QueryServiceHelper.queryOne(META, "number", new QFilter[] { new QFilter("id", "=", id) });
		return row == null ? null : row.getString("number");
	}

	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		DynamicObject row = QueryServiceHelper.queryOne(META, "id,number,name,entityid,bizappid",
				new QFilter[] { new QFilter("id", "=", id) });
		if (row == null) {
			return null;
		}
		AbstractMetadata meta;
		if (category == MetaCategory.Entity) {
			meta = new EntityMetadata();
		} else {
			FormMetadata form = new FormMetadata();
			form.setEntityId(row.getString("entityid"));
			meta = form;
		}
		meta.setId(row.getString("id"));
		meta.setKey(row.getString("number"));
		meta.setName(new LocaleString(row.getString("name")));
		meta.setBizappId(row.getString("bizappid"));
		return meta;
	}
}
