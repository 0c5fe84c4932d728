package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
 * Stand-in of the platform's TradingTaxServiceHelper: a small replacement keeping trading-tax tracing records as
 * msbd_tradingtaxrecord objects; tax organisation field, tax entry and the organisations with tracing on
 * ("tracingOrgs") come from the entity metadata's "taxSettings".
 */
public class TradingTaxServiceHelper {
    private static final Map<Long, Boolean> TRACING = new ConcurrentHashMap<>();

    public static String getTaxOrgKey(String entityNumber) {
        return (String) settings(entityNumber).get("orgKey");
    }

    public static String getTaxEntryKey(String entityNumber, String billType) {
        return (String) settings(entityNumber).get("taxEntryKey");
    }

    public static boolean isEnableTracingTax(Long orgId, String entityNumber, String recordEntity) {
        Boolean set = TRACING.get(orgId);
        if (set != null) {
            return set;
        }
        for (Object org : (List<?>) settings(entityNumber).getOrDefault("tracingOrgs", Collections.emptyList())) {
            if (String.valueOf(org).equals(String.valueOf(orgId))) {
                return true;
            }
        }
        return false;
    }

    /** Turns tracing on or off for an organisation whatever the metadata says (null goes back to it). */
    public static void setEnableTracingTax(Long orgId, Boolean enable) {
        if (enable == null) {
            TRACING.remove(orgId);
        } else {
            TRACING.put(orgId, enable);
        }
    }

    /** The records of these bills of the entity, of these entry rows only when entryIds is given. */
    public static DynamicObject[] getTradingTaxRecords(String entityNumber, Set<Object> billIds, Set<Object> entryIds,
        String recordEntity) {
        QFilter filter = new QFilter("bizbillentity.id", "=", entityNumber).and("bizbillid", "in", billIds);
        if (entryIds != null) {
            filter.and("bizbillentryid", "in", entryIds);
        }
        return BusinessDataServiceHelper.load(recordEntity, "id", filter.toArray());
    }

    /** Removes every record of these bills (entity of each bill's type, its id). */
    public static void removeAllTaxRecords(String recordEntity, DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            QFilter filter = new QFilter("bizbillentity.id", "=", bill.getDataEntityType().getName())
                .and("bizbillid", "=", bill.getPkValue());
            for (DynamicObject record : BusinessDataServiceHelper.load(recordEntity, "id", filter.toArray())) {
                ids.add(record.getPkValue());
            }
        }
        ORM.delete(EntityMetadataCache.getDataEntityType(recordEntity), ids);
    }

    public static void insertTaxcRecordsAndPointer(String recordEntity, List<DynamicObject> records) {
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    private static Map<String, Object> settings(String entityNumber) {
        return (Map<String, Object>) EntityMetadataCache.getRaw(entityNumber).getOrDefault("taxSettings",
            Collections.emptyMap());
    }
}
