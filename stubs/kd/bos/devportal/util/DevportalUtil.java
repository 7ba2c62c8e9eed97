// Stand-in for the dev portal's page builder: a new page is a bos_formmeta row on the given entity, placed in its app and unit.
package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;

public class DevportalUtil {

	/** Builds the page described by map (entityId, id = number, name, modelType); returns success and the new formid. */
	public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId,
			IFormView view, boolean isPrintTemplate) {
		String formId = DB.genStringId("bos_formmeta");
		ILocaleString name = (ILocaleString) map.get("name");
		String modelType = isPrintTemplate ? "PrintModel" : (String) map.get("modelType");
		DB.execute(DBRoute.basedata, "insert into bos_formmeta (id,number,name,entityid,bizappid,modeltype) values (?,?,?,?,?,?)",
				new Object[] { formId, map.get("id"), name == null ? null : name.getLocaleValue(), map.get("entityId"),
						bizAppId, modelType });
		DB.execute(DBRoute.basedata, "insert into bos_devportal_unitrelform (id,form,bizapp,bizunit) values (?,?,?,?)",
				new Object[] { DB.genStringId("bos_devportal_unitrelform"), formId, bizAppId, bizUnitId });
		Map<String, Object> result = new HashMap<>();
		result.put("success", Boolean.TRUE);
		result.put("formid", formId);
		result.put("number", map.get("id"));
		return result;
	}
}
