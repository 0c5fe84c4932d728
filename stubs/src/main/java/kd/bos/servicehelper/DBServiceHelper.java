package kd.bos.servicehelper;

import kd.bos.db.DB;

/* Stand-in of the platform's DBServiceHelper: ids from the database sequence. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }
}
