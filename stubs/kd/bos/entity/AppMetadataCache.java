// Stand-in for the platform's app metadata cache: apps are the rows of bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** The app of a number, or null when there is none. */
    public static AppInfo getAppInfoByNumber(String number) {
        return DB.query(DBRoute.base, "select id, number from bos_devportal_bizapp where number = ?", new Object[]{number},
                rs -> rs.next() ? new AppInfo(rs.getString("id"), rs.getString("number")) : null);
    }
}
