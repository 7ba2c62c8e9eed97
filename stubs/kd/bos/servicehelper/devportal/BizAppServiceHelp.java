// Stand-in for the platform's business app service (rows of bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    /** Whether every user may use the app (no org permission needed). */
    public static boolean isAllUserApp(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "allusers", new QFilter[]{new QFilter("id", "=", appId)});
        return app != null && app.getBoolean("allusers");
    }

    public static String getAppIsvByAppId(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "isv", new QFilter[]{new QFilter("id", "=", appId)});
        return app == null ? null : app.getString("isv");
    }

    /** Creates an extension app (type 2) of the app for the current developer; {extappid}, or null without the app. */
    public static Map<String, Object> createExtAppMetadata(String appId, String extAppNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number,name", new QFilter[]{new QFilter("id", "=", appId)});
        if (app == null) {
            return null;
        }
        String extAppId = DB.genStringId("bos_devportal_bizapp");
        String number = extAppNumber == null || extAppNumber.isEmpty() ? app.getString("number") + "_ext" : extAppNumber;
        DB.execute(DBRoute.meta, "insert into bos_devportal_bizapp (id, number, name, isv, parentid, type) values (?, ?, ?, ?, ?, '2')",
                new Object[]{extAppId, number, app.getString("name"), ISVService.getISVInfo().getId(), appId});
        Map<String, Object> result = new HashMap<>();
        result.put("extappid", extAppId);
        return result;
    }
}
