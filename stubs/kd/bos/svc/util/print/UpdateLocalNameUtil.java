// Stand-in for the print service's sync of an old template's number and name into the template manage tool.
package kd.bos.svc.util.print;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.utils.OldPrintTemplateUtil;

public class UpdateLocalNameUtil {

	/** Copies the old template's number and name onto its rows of t_bas_printtplinfo. */
	public static void updateManageOldTplNameAndNumber(String printMetaId) {
		DynamicObject meta = OldPrintTemplateUtil.loadSingleFromCache("id,number,name",
				new QFilter[] { new QFilter("id", "=", printMetaId) });
		if (meta == null) {
			return;
		}
		DB.execute(DBRoute.basedata, "update t_bas_printtplinfo set fnumber = ?, fname = ? where fprinttplid = ?",
				new Object[] { meta.getString("number"), meta.getString("name"), printMetaId });
	}
}
