// Stand-in for the platform's print parameters, read from the settings table bos_sysparam.
package kd.bos.print.business.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PrintParamUtils {
    /** The print parameter "template org isolation" (setting templateorgisolated = true). */
    public static boolean isTemplateOrgIsolated() {
        return "true".equalsIgnoreCase(param("templateorgisolated"));
    }

    /** The most bills printed as one PDF each in a batch (setting maxbillnocreatefilenum, 50 when not set). */
    public static int getMaxBillNoCreateFileNum() {
        String value = param("maxbillnocreatefilenum");
        return value == null ? 50 : Integer.parseInt(value.trim());
    }

    static String param(String key) {
        return DB.query(DBRoute.base, "select paramvalue from bos_sysparam where paramkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
