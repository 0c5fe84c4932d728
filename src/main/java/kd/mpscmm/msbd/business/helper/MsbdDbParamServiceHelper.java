package kd.mpscmm.msbd.business.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Key/value rows of the project's parameter table t_msbd_dbparam (created with its default rows
 * by sql/msbd_dbparam.sql). Writes run on the caller's transaction, so a rollback restores the
 * old value.
 */
public class MsbdDbParamServiceHelper {
    private static final Log logger = LogFactory.getLog(MsbdDbParamServiceHelper.class);
    private static final DBRoute ROUTE = DBRoute.of("scm");

    /**
     * 参数值为 "true"（不区分大小写）时返回 true，参数不存在时返回 false
     */
    public static boolean getBoolean(String key) {
        String value = DB.query(ROUTE, "SELECT fvalue FROM t_msbd_dbparam WHERE fkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getString(1) : null);
        return Boolean.parseBoolean(value);
    }

    /**
     * 更新参数值，desc 为更新说明，只记入日志
     */
    public static void updateParam(String key, String value, String desc) {
        DB.update(ROUTE, "UPDATE t_msbd_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{value, key});
        logger.info("MsbdDbParamServiceHelper.updateParam " + key + "=" + value + " " + desc);
    }
}
