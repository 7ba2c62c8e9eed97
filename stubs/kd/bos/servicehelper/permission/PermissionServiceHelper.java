// Stand-in for the platform's permission service: a user's org permission is the rows of perm_userorg.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** The user's permitted orgs in every app. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return read("select orgid, allorg from perm_userorg where userid = ?", new Object[]{userId});
    }

    /** The user's permitted orgs in one app (rows of that app or of no app). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNum, String permItemId) {
        return read("select orgid, allorg from perm_userorg where userid = ? and (appid = ? or appid is null)",
                new Object[]{userId, appId});
    }

    /** 1 when the user may act in the org within the app, else 0. */
    public static int checkPermission(Long userId, Long orgId, String viewNumber, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, viewNumber, appId, entityNum, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /** Whether the user is an administrator (a row of perm_adminuser). */
    public static boolean isAdminUser(long userId) {
        return DB.query(DBRoute.base, "select 1 from perm_adminuser where userid = ?", new Object[]{userId}, rs -> rs.next());
    }

    /** The name of a permission item (rows of perm_permitem), or null. */
    public static String getPermItemNameById(String permItemId) {
        return DB.query(DBRoute.base, "select name from perm_permitem where id = ?", new Object[]{permItemId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static HasPermOrgResult read(String sql, Object[] params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            boolean all = false;
            List<Long> orgs = new ArrayList<>();
            while (rs.next()) {
                all |= "1".equals(rs.getString("allorg"));
                long org = rs.getLong("orgid");
                if (!rs.wasNull() && !orgs.contains(org)) {
                    orgs.add(org);
                }
            }
            return new HasPermOrgResult(all, orgs);
        });
    }
}
