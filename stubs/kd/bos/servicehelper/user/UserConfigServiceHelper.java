// Stand-in for the platform's per-user settings (rows of bos_usersetting).
package kd.bos.servicehelper.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        return DB.query(DBRoute.base, "select setting from bos_usersetting where userid = ? and settingkey = ?",
                new Object[]{userId, key}, rs -> rs.next() ? rs.getString(1) : null);
    }

    public static void setSetting(long userId, String key, String setting) {
        DB.execute(DBRoute.base, "merge into bos_usersetting (userid, settingkey, setting) key (userid, settingkey) values (?, ?, ?)",
                new Object[]{userId, key, setting});
    }

    public static void clearSetting(long userId, String key) {
        DB.execute(DBRoute.base, "delete from bos_usersetting where userid = ? and settingkey = ?", new Object[]{userId, key});
    }
}
