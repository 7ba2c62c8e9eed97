// Stand-in for the platform's developer (ISV) service: the data center's developer is the row of bos_isvinfo.
package kd.bos.isv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ISVService {

	/** The registered developer; id and name are null when none is registered. */
	public static ISVInfo getISVInfo() {
		DynamicObject row = QueryServiceHelper.queryOne("bos_isvinfo", "id,name", new QFilter[0]);
		return row == null ? new ISVInfo(null, null) : new ISVInfo(row.getString("id"), row.getString("name"));
	}
}
