/*
 * Every load looks up the type through EntityMetadataCache and reads through ORM.load. The
 * single-object variants take the first result, or null when there is none. The map variants key
 * the results by primary key in load order. The orderBy overload sorts the loaded array afterwards
 * with QueryServiceHelper.sort.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/* Stand-in of the platform's BusinessDataServiceHelper: loads whole business objects (entries included, base data
   by reference) from the database. The selected-properties argument is accepted, and whole objects are loaded;
   the "FromCache" variants read the database too, so they are never stale. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.sort(load(entityName, selectProperties, filters), orderBy);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return ORM.load(type, List.of(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> r = ORM.load(EntityMetadataCache.getDataEntityType(entityName), List.of(pk));
        return r.isEmpty() ? null : r.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] r = load(entityName, selectProperties, filters);
        return r.length == 0 ? null : r[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> r = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters)) r.put(o.getPkValue(), o);
        return r;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> r = new LinkedHashMap<>();
        for (DynamicObject o : ORM.load(EntityMetadataCache.getDataEntityType(entityName), List.of(pks))) r.put(o.getPkValue(), o);
        return r;
    }
}
