// Stand-in for the platform's cache of administrators' permissions: the rows of perm_adminperm.
package kd.bos.permission.cache;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AdminPermCache {
    /** Whether the administrator holds the permission item on the entity of the app. */
    public static boolean checkAdminPerm(long userId, String appId, String entityNum, String permItemId) {
        return DB.query(DBRoute.base,
                "select 1 from perm_adminperm where userid = ? and appid = ? and entitynum = ? and permitemid = ?",
                new Object[]{userId, appId, entityNum, permItemId}, rs -> rs.next());
    }
}
