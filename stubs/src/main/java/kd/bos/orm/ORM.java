/*
 * Whole objects are read back from H2 and filtered in Java, and only id "=" or "in" filters
 * without or-nests narrow the SQL read. The platform's ORM instead turns filters into SQL that
 * runs in its database, so query and load cost grows with table size here.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;
import kd.bos.exception.KDException;
import kd.bos.algo.MemDataSet;
import kd.bos.orm.query.QFilter;

/* Stand-in of the platform's ORM: stores DynamicObjects in the H2 tables of their metadata (a table per entity and
   per entry level), loads whole objects back (entries, sub-entries; base data by reference) and deletes them. */
public class ORM {
    // ---------------------------------------------------------------- tables

    /** Creates (or completes) the tables of an entity and its entries. */
    public static void createTables(MainEntityType type) {
        DB.withConnection(c -> {
            for (EntityType t : type.getAllEntities().values()) createTable(c, t);
            return null;
        });
    }

    private static void createTable(Connection c, EntityType t) throws SQLException {
        Map<String, String> cols = new LinkedHashMap<>();
        DynamicProperty pk = t.getPrimaryKey();
        cols.put(pk.getAlias(), sqlType(pk) + " PRIMARY KEY");
        if (t.getParentAlias() != null) cols.put(t.getParentAlias(), sqlType(((DynamicObjectType) t.getParent()).getPrimaryKey()));
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p != pk && !p.isDbIgnore()) cols.putIfAbsent(p.getAlias(), sqlType(p));
        }
        try (Statement st = c.createStatement()) {
            StringJoiner def = new StringJoiner(", ");
            for (Map.Entry<String, String> e : cols.entrySet()) def.add(e.getKey() + " " + e.getValue());
            st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + def + ")");
            for (Map.Entry<String, String> e : cols.entrySet()) {
                if (!e.getValue().contains("PRIMARY")) st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + e.getKey() + " " + e.getValue());
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof LargeTextProp || p.getName().endsWith("_tag")) return "CLOB";
        if (p instanceof MuliLangTextProp) return "VARCHAR";
        if (p instanceof MulBasedataProp) return "VARCHAR";
        if (p instanceof BasedataProp) return ((BasedataProp) p).getRefPkType() == Long.class ? "BIGINT" : "VARCHAR";
        Class<?> c = p.getPropertyType();
        return c == Long.class ? "BIGINT" : c == Integer.class ? "INT" : c == java.math.BigDecimal.class ? "DECIMAL(38,10)"
                : c == Boolean.class ? "BOOLEAN" : c == java.util.Date.class ? "TIMESTAMP" : "VARCHAR";
    }

    // ---------------------------------------------------------------- load

    /** Loads the objects with these primary keys (all objects when pks is null), ordered by primary key. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        if (pks != null && pks.isEmpty()) return new ArrayList<>();
        return DB.withConnection(c -> {
            Map<Object, DynamicObject> heads = new LinkedHashMap<>();
            String pkCol = type.getPrimaryKey().getAlias();
            String sql = "SELECT * FROM " + type.getAlias() + (pks == null ? "" : " WHERE " + pkCol + " IN (" + marks(pks.size()) + ")") + " ORDER BY " + pkCol;
            readRows(c, type, sql, pks == null ? null : normIds(type, pks), heads, null);
            loadEntries(c, type, heads);
            return new ArrayList<>(heads.values());
        });
    }

    private static List<Object> normIds(DynamicObjectType type, Collection<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) ids.add(type.getPrimaryKey().convert(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
        return ids;
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(Math.max(n, 1), "?"));
    }

    private static void loadEntries(Connection c, EntityType level, Map<Object, DynamicObject> parents) throws SQLException {
        if (parents.isEmpty()) return;
        for (EntryProp ep : level.getEntryProps().values()) {
            EntityType et = ep.getItemType();
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            List<Object> ids = new ArrayList<>(parents.keySet());
            String sql = "SELECT * FROM " + et.getAlias() + " WHERE " + et.getParentAlias() + " IN (" + marks(ids.size()) + ") ORDER BY fseq, " + et.getPrimaryKey().getAlias();
            readRows(c, et, sql, ids, rows, (row, parentId) -> parents.get(parentId).getDynamicObjectCollection(ep.getName()).add(row));
            loadEntries(c, et, rows);
        }
    }

    private interface Attach {
        void to(DynamicObject row, Object parentId);
    }

    private static void readRows(Connection c, EntityType t, String sql, List<Object> params, Map<Object, DynamicObject> out, Attach attach) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params == null ? null : params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    for (IDataEntityProperty ip : t.getProperties()) {
                        DynamicProperty p = (DynamicProperty) ip;
                        if (!p.isDbIgnore()) fromColumn(o, p, p.getPropertyType() == String.class || p instanceof TextProp || p instanceof MulBasedataProp ? rs.getString(p.getAlias()) : rs.getObject(p.getAlias()));
                    }
                    o.getDataEntityState().setDirty(false);
                    out.put(o.getPkValue(), o);
                    if (attach != null) attach.to(o, rs.getObject(t.getParentAlias()));
                }
            }
        }
    }

    private static void fromColumn(DynamicObject o, DynamicProperty p, Object v) {
        if (p instanceof MulBasedataProp) {
            o.set(p, v == null || v.toString().isEmpty() ? List.of() : Arrays.asList(v.toString().split(",")));
        } else if (p instanceof BasedataProp) {
            o.setRaw(p, ((BasedataProp) p).refOf(v));
        } else {
            o.setRaw(p, v == null ? p.newValue(o) : p.convert(v));
        }
    }

    /** A referenced record by id, or null when it (or its entity) does not exist. */
    public static DynamicObject loadRef(String entity, Object id) {
        if (id == null || !EntityMetadataCache.exists(entity)) return null;
        List<DynamicObject> r = load(EntityMetadataCache.getDataEntityType(entity), List.of(id));
        return r.isEmpty() ? null : r.get(0);
    }

    /** Loads the objects that pass the filters; filters on the primary key narrow the SQL read. */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> all = load(type, pkHint(filters));
        all.removeIf(o -> !QFilter.testAll(filters, o, Collections.emptyMap()));
        return all;
    }

    private static Collection<Object> pkHint(QFilter[] filters) {
        Set<Object> hint = null;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f == null || f.hasOr() || !"id".equals(f.getProperty()) || !("=".equals(f.getCP()) || "in".equals(f.getCP()))) continue;
            Object v = f.getValue();
            List<Object> vals = v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v instanceof Object[] ? Arrays.asList((Object[]) v)
                    : v instanceof long[] ? Arrays.asList(Arrays.stream((long[]) v).boxed().toArray()) : Collections.singletonList(v);
            Set<Object> ids = new HashSet<>();
            for (Object x : vals) if (x != null) ids.add(x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x);
            if (hint == null) hint = ids; else hint.retainAll(ids);
        }
        return hint;
    }

    // ---------------------------------------------------------------- save / delete

    /** Inserts or updates the objects with all their entry rows; rows gone from an entry are deleted. New objects
        and rows get ids from the sequence. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                DB.withConnection(c -> {
                    for (DynamicObject o : objs) saveRow(c, o, null);
                    return null;
                });
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    private static boolean emptyId(Object id) {
        return id == null || "".equals(id) || Long.valueOf(0L).equals(id);
    }

    private static void saveRow(Connection c, DynamicObject o, Object parentId) throws SQLException {
        EntityType t = (EntityType) o.getDynamicObjectType();
        DynamicProperty pk = t.getPrimaryKey();
        if (emptyId(o.getPkValue())) {
            if (pk.getPropertyType() != Long.class) throw new KDException("实体“" + t.getName() + "”的主键不能为空。");
            o.setRaw(pk, DB.genGlobalLongId());
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (t.getParentAlias() != null) {
            cols.add(t.getParentAlias());
            vals.add(parentId);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isDbIgnore() || cols.contains(p.getAlias())) continue;
            cols.add(p.getAlias());
            vals.add(toColumn(o, p));
        }
        try (PreparedStatement ps = c.prepareStatement("MERGE INTO " + t.getAlias() + " (" + String.join(",", cols) + ") KEY (" + pk.getAlias() + ") VALUES (" + marks(cols.size()) + ")")) {
            DB.bind(ps, vals.toArray());
            ps.executeUpdate();
        }
        for (EntryProp ep : t.getEntryProps().values()) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(ep.getName());
            Set<Object> keep = new HashSet<>();
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                if (row.getInt("seq") == 0) row.set("seq", seq);
                saveRow(c, row, o.getPkValue());
                keep.add(row.getPkValue());
            }
            deleteRows(c, ep.getItemType(), o.getPkValue(), keep);
        }
        o.getDataEntityState().setDirty(false);
    }

    private static Object toColumn(DynamicObject o, DynamicProperty p) {
        if (p instanceof MulBasedataProp) {
            StringJoiner ids = new StringJoiner(",");
            for (Object id : ((MulBasedataProp) p).getIds(o.getDynamicObjectCollection(p.getName()))) ids.add(String.valueOf(id));
            return ids.toString();
        }
        if (p instanceof BasedataProp) {
            Object id = ((BasedataProp) p).getRefId(o.getRaw(p));
            return emptyId(id) ? null : id;
        }
        if (p instanceof MuliLangTextProp) return ((MuliLangTextProp) p).toColumn(o.get(p));
        return p.convert(o.get(p));
    }

    /** Deletes the rows of an entry level under a parent, except the kept ones, with their sub-rows. */
    private static void deleteRows(Connection c, EntityType level, Object parentId, Set<Object> keep) throws SQLException {
        List<Object> gone = new ArrayList<>();
        String pkCol = level.getPrimaryKey().getAlias();
        try (PreparedStatement ps = c.prepareStatement("SELECT " + pkCol + " FROM " + level.getAlias() + " WHERE " + level.getParentAlias() + " = ?")) {
            DB.bind(ps, new Object[] {parentId});
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) if (!keep.contains(rs.getLong(1))) gone.add(rs.getObject(1));
            }
        }
        for (Object id : gone) {
            for (EntryProp ep : level.getEntryProps().values()) deleteRows(c, ep.getItemType(), id, Set.of());
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + level.getAlias() + " WHERE " + pkCol + " = ?")) {
                DB.bind(ps, new Object[] {id});
                ps.executeUpdate();
            }
        }
    }

    /** Deletes objects (with all their entry rows) by primary key; returns how many headers were deleted. */
    public static int delete(MainEntityType type, Collection<?> pks) {
        int n = 0;
        try (TXHandle tx = TX.required()) {
            try {
                n = DB.withConnection(c -> {
                    int count = 0;
                    for (Object id : normIds(type, pks)) {
                        for (EntryProp ep : type.getEntryProps().values()) deleteRows(c, ep.getItemType(), id, Set.of());
                        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?")) {
                            DB.bind(ps, new Object[] {id});
                            count += ps.executeUpdate();
                        }
                    }
                    return count;
                });
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- query

    /** Query rows: one per innermost entry row reached by the selected fields (a header without such rows gives one
        row whose entry fields are null, as in a left join); filters are evaluated on each row. Fields: "path [as alias]" items. */
    public static MemDataSet query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<DynamicProperty> props = new ArrayList<>();
        List<EntryProp> chain = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (item.trim().isEmpty()) continue;
            String[] f = item.trim().split("\\s+(?i:as)\\s+");
            paths.add(f[0].trim());
            names.add(f.length > 1 ? f[1].trim() : f[0].trim());
            List<EntryProp> c = new ArrayList<>();
            props.add(walk(type, f[0].trim(), c));
            if (c.size() > chain.size()) chain = c;
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : load(type, pkHint(filters))) {
            List<Map<DynamicObjectType, DynamicObject>> ctxs = new ArrayList<>();
            ctxs.add(new LinkedHashMap<>());
            for (EntryProp ep : chain) {
                List<Map<DynamicObjectType, DynamicObject>> next = new ArrayList<>();
                for (Map<DynamicObjectType, DynamicObject> ctx : ctxs) {
                    DynamicObject parent = ctx.isEmpty() ? o : new ArrayList<>(ctx.values()).get(ctx.size() - 1);
                    List<DynamicObject> entryRows = parent == null ? List.of() : parent.getDynamicObjectCollection(ep.getName());
                    for (DynamicObject r : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                        Map<DynamicObjectType, DynamicObject> n = new LinkedHashMap<>(ctx);
                        n.put(ep.getItemType(), r);
                        next.add(n);
                    }
                }
                ctxs = next;
            }
            for (Map<DynamicObjectType, DynamicObject> ctx : ctxs) {
                if (!QFilter.testAll(filters, o, ctx)) continue;
                Object[] r = new Object[paths.size()];
                for (int i = 0; i < r.length; i++) {
                    List<Object> vals = QFilter.resolve(o, paths.get(i), ctx);
                    vals.replaceAll(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    DynamicProperty p = props.get(i);
                    Object v = vals.isEmpty() || vals.get(0) == null ? null : vals.size() == 1 ? vals.get(0) : String.join(",", vals.stream().map(String::valueOf).toArray(String[]::new));
                    if (v == null && p instanceof BasedataProp) v = ((BasedataProp) p).getRefId(null);
                    else if (v == null && p != null && !(p instanceof MulBasedataProp) && !ctx.containsValue(null)) v = p.getDefaultValue();
                    r[i] = v;
                }
                rows.add(r);
            }
        }
        MemDataSet ds = new MemDataSet(names.toArray(new String[0]), rows);
        if (orderBy != null && !orderBy.trim().isEmpty()) rows.sort(ds.comparator(orderBy.split(",")));
        if (top > 0 && rows.size() > top) rows.subList(top, rows.size()).clear();
        return ds;
    }

    /** The property a path ends on (null when unknown); collects the entry properties the path goes through. */
    private static DynamicProperty walk(MainEntityType type, String path, List<EntryProp> chain) {
        DynamicObjectType level = type;
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            if (level == null) return null;
            p = level.getProperty(seg);
            while (p == null && level instanceof EntityType) {
                EntryProp via = QFilter.findEntryHolding((EntityType) level, seg);
                if (via == null) break;
                chain.add(via);
                level = via.getItemType();
                p = level.getProperty(seg);
            }
            if (p instanceof EntryProp) {
                chain.add((EntryProp) p);
                level = ((EntryProp) p).getItemType();
            } else if (p instanceof BasedataProp) {
                level = EntityMetadataCache.exists(((BasedataProp) p).getBaseEntityId()) ? ((BasedataProp) p).getComplexType() : null;
            } else if (p instanceof MulBasedataProp) {
                level = ((MulBasedataProp) p).getItemType();
            } else {
                level = null;
            }
        }
        return p;
    }
}
