// Stand-in for the platform's id generator (the database sequence).
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static long genLongId() {
        return DB.genLongId(null);
    }

    public static long[] genLongIds(int count) {
        return DB.genLongIds(null, count);
    }

    public static String genStringId() {
        return DB.genStringId(null);
    }
}
