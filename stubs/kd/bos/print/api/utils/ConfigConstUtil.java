// Stand-in for the platform's print configuration constants, read from the settings table bos_sysparam.
package kd.bos.print.api.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ConfigConstUtil {
    /** Whether the tenant was created at the given product version or later (setting tenantversion). */
    public static boolean isNewTenantOfVersion(int version) {
        String v = DB.query(DBRoute.base, "select paramvalue from bos_sysparam where paramkey = ?", new Object[]{"tenantversion"},
                rs -> rs.next() ? rs.getString(1) : null);
        return v != null && Integer.parseInt(v.trim()) >= version;
    }

    /** Whether the old print designer is closed (setting oldprintclose = true). */
    public static boolean isOldPrintClose() {
        return "true".equalsIgnoreCase(DB.query(DBRoute.base, "select paramvalue from bos_sysparam where paramkey = ?",
                new Object[]{"oldprintclose"}, rs -> rs.next() ? rs.getString(1) : null));
    }
}
