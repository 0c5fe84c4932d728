/*
 * Conditions are checked in Java against objects that are already loaded, and the nests are folded
 * from left to right with no operator precedence. The platform's QFilter is instead turned into a
 * SQL condition that runs in the database.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;

/* Stand-in of the platform's QFilter: a condition "property compare value" with and/or nests, evaluated in Java on
   the object graph. The property may be a dotted path through entries and base data ("billentry.material.number",
   "srcbill.id"); entry fields may also be named without their entry. Compare types: =, !=, <>, >, <, >=, <=, in,
   not in, like, not like, is null, is not null. A path reaching several values matches when one of them does. */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter f) {
        if (f != null) nests.add(new Object[] {"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) nests.add(new Object[] {"or", f});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** True when this filter has or-nests (so its own condition alone does not bound the result). */
    public boolean hasOr() {
        return nests.stream().anyMatch(n -> "or".equals(n[0]) || ((QFilter) n[1]).hasOr());
    }

    /** True when the object matches. */
    public boolean test(DynamicObject obj) {
        return test(obj, Collections.emptyMap());
    }

    /** True when the object matches; bound maps entry types to the one row taken for them (a query row). */
    public boolean test(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        boolean r = matchSelf(obj, bound);
        for (Object[] n : nests) {
            boolean and = "and".equals(n[0]);
            if (and && !r || !and && r) continue;
            r = ((QFilter) n[1]).test(obj, bound);
        }
        return r;
    }

    /** True when the object passes every filter (null filters are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) if (f != null && !f.test(obj, bound)) return false;
        }
        return true;
    }

    private boolean matchSelf(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        if ("1".equals(property) || property == null) return eq(1, value);
        List<Object> values = resolve(obj, property, bound);
        for (Object v : values) if (match(v)) return true;
        return false;
    }

    /** Every value a dotted path reaches from obj (base data as their ids at the end of the path). */
    public static List<Object> resolve(DynamicObject obj, String path, Map<DynamicObjectType, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        resolve(obj, path.trim().split("\\."), 0, bound, out);
        return out;
    }

    private static void resolve(DynamicObject obj, String[] segs, int i, Map<DynamicObjectType, DynamicObject> bound, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        DynamicObjectType t = obj.getDynamicObjectType();
        String s = segs[i];
        boolean last = i == segs.length - 1;
        DynamicProperty p = t.getProperty(s);
        if (p == null && s.endsWith("_id") && t.getProperty(s.substring(0, s.length() - 3)) instanceof BasedataProp) {
            out.add(obj.get(s));
            return;
        }
        if (p == null) {
            EntryProp via = t instanceof EntityType ? findEntryHolding((EntityType) t, s) : null;
            if (via == null) throw new KDException("实体“" + t.getName() + "”不存在属性“" + String.join(".", segs) + "”。");
            for (DynamicObject row : rows(obj, via, bound)) resolve(row, segs, i, bound, out);
            return;
        }
        if (p instanceof EntryProp) {
            for (DynamicObject row : rows(obj, (EntryProp) p, bound)) {
                if (last) out.add(row); else resolve(row, segs, i + 1, bound, out);
            }
        } else if (p instanceof MulBasedataProp) {
            int next = i + 1 < segs.length && "fbasedataid".equalsIgnoreCase(segs[i + 1]) ? i + 2 : i + 1;
            BasedataProp ref = ((MulBasedataProp) p).getRefProp();
            for (DynamicObject row : obj.getDynamicObjectCollection(s)) {
                if (next >= segs.length || next == segs.length - 1 && "id".equals(segs[next])) out.add(ref.getRefId(row.getRaw(ref)));
                else resolve(row.getDynamicObject("fbasedataid"), segs, next, bound, out);
            }
        } else if (p instanceof BasedataProp) {
            if (last || i + 2 == segs.length && "id".equals(segs[i + 1])) out.add(((BasedataProp) p).getRefId(obj.getRaw(p)));
            else resolve((DynamicObject) obj.get(p), segs, i + 1, bound, out);
        } else if (last) {
            out.add(obj.get(p));
        } else {
            throw new KDException("属性“" + s + "”不能再取下级属性。");
        }
    }

    private static List<DynamicObject> rows(DynamicObject obj, EntryProp p, Map<DynamicObjectType, DynamicObject> bound) {
        if (bound.containsKey(p.getItemType())) {
            DynamicObject row = bound.get(p.getItemType());
            return row == null ? List.of() : List.of(row);
        }
        return obj.getDynamicObjectCollection(p.getName());
    }

    /** The entry property (at any depth below t) whose rows hold a field with this name. */
    public static EntryProp findEntryHolding(EntityType t, String name) {
        for (EntryProp e : t.getEntryProps().values()) {
            if (e.getItemType().getProperty(name) != null || findEntryHolding(e.getItemType(), name) != null) return e;
        }
        return null;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=": return eq(v, value);
            case "!=": case "<>": return !eq(v, value);
            case "in": return items(value).stream().anyMatch(x -> eq(v, x));
            case "not in": return items(value).stream().noneMatch(x -> eq(v, x));
            case "like": return like(v, value);
            case "not like": return !like(v, value);
            case "is null": return v == null || "".equals(v) || Long.valueOf(0L).equals(v);
            case "is not null": return !(v == null || "".equals(v) || Long.valueOf(0L).equals(v));
            case ">": return cmp(v, value) > 0;
            case "<": return cmp(v, value) < 0 && v != null;
            case ">=": return cmp(v, value) >= 0;
            case "<=": return cmp(v, value) <= 0 && v != null;
            default: throw new KDException("不支持的比较符：" + cp);
        }
    }

    private static List<Object> items(Object v) {
        if (v instanceof Collection) return new ArrayList<>((Collection<?>) v);
        if (v instanceof Object[]) return Arrays.asList((Object[]) v);
        if (v instanceof long[]) return Arrays.asList(Arrays.stream((long[]) v).boxed().toArray());
        if (v instanceof int[]) return Arrays.asList(Arrays.stream((int[]) v).boxed().toArray());
        return Collections.singletonList(v);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        if (v instanceof ILocaleString) return ((ILocaleString) v).getLocaleValue();
        if (v instanceof Character) return v.toString();
        return v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Number) return new BigDecimal(v.toString());
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) return (a == null || "".equals(a)) && (b == null || "".equals(b));
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            if (a instanceof Boolean && b instanceof String) return a.equals("1".equals(b) || "true".equalsIgnoreCase((String) b));
            if (b instanceof Boolean && a instanceof String) return b.equals("1".equals(a) || "true".equalsIgnoreCase((String) a));
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) return cmp(a, b) == 0;
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Date || b instanceof Date) {
            return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) return x.compareTo(y);
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object v, Object pattern) {
        v = norm(v);
        if (v == null || pattern == null) return false;
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] n : nests) b.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        return b.toString();
    }
}
