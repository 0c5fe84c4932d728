package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/* Stand-in of the platform's QueryServiceHelper: flat queries. A row per innermost entry row reached by the selected
   fields ("billentry.qty", "srcbill.number", "x as y"); base data fields give their ids. Results of query() are
   DynamicObjects whose property names are the aliases (or the paths). */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * The algoKey argument is not used in this stub, while the platform uses it to name the
     * DataSet it creates.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        MemDataSet ds = ORM.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : ds.getFieldNames()) {
            if (type.getProperty(name) == null) type.addProperty(new DynamicProperty(name, Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            String[] names = ds.getFieldNames();
            for (int i = 0; i < names.length; i++) o.set(names[i], r.get(i));
            rows.add(o);
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters).isEmpty();
    }

    /** Sorts objects by "field [asc|desc]" items (header fields). */
    static DynamicObject[] sort(DynamicObject[] objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) return objs;
        java.util.Comparator<DynamicObject> cmp = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] p = item.trim().split("\\s+");
            java.util.Comparator<DynamicObject> c = (a, b) -> compare(QFilter.resolve(a, p[0], java.util.Map.of()), QFilter.resolve(b, p[0], java.util.Map.of()));
            cmp = cmp.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        DynamicObject[] r = objs.clone();
        Arrays.sort(r, cmp);
        return r;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(java.util.List<Object> a, java.util.List<Object> b) {
        Object x = a.isEmpty() ? null : a.get(0);
        Object y = b.isEmpty() ? null : b.get(0);
        if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
        return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
    }
}
