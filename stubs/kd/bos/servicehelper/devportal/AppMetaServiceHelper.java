// Stand-in for the platform's app metadata service: apps are rows of bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetaServiceHelper {

	public static String getIsvByAppId(String bizAppId) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "isv",
				new QFilter[] { new QFilter("id", "=", bizAppId) });
		return app == null ? null : app.getString("isv");
	}
}
