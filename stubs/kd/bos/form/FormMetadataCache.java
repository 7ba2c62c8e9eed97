// Stand-in for the platform's form metadata cache: a form's configuration from its design row in bos_formmeta.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {

	/** The form's caption, app and entity (the entity's number, the form itself when it has none). */
	public static FormConfig getFormConfig(String formId) {
		DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "name,bizappid,entityid",
				new QFilter[] { new QFilter("number", "=", formId) });
		FormConfig config = new FormConfig();
		config.setEntityTypeId(formId);
		if (row != null) {
			config.setCaption(new LocaleString(row.getString("name")));
			config.setAppId(row.getString("bizappid"));
			String entityNumber = row.getString("entityid") == null ? null : MetadataDao.getNumberById(row.getString("entityid"));
			if (entityNumber != null) {
				config.setEntityTypeId(entityNumber);
			}
		}
		return config;
	}
}
