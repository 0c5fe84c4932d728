package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

/* The stand-in's DataSet: rows held in memory; registered with the thread's AlgoContext, which closes it. */
public class MemDataSet implements DataSet {
    private final String[] names;
    private final List<Object[]> rows;
    private boolean closed;

    public MemDataSet(String[] names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
        AlgoContext.register(this);
    }

    /**
     * Rows can be read any number of times here, through iteration, select or groupBy, until
     * close. The platform's DataSet is a one-pass stream that a single read or transform uses up,
     * so it then needs a copy.
     */
    List<Object[]> rows() {
        if (closed) throw new KDException("DataSet 已关闭。");
        return rows;
    }

    int index(String field) {
        for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(field.trim())) return i;
        throw new KDException("DataSet 中没有字段“" + field + "”，现有字段：" + Arrays.toString(names));
    }

    @Override
    public String[] getFieldNames() {
        return names.clone();
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    @Override
    public DataSet select(String[] fields) {
        int[] idx = new int[fields.length];
        String[] out = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] f = fields[i].trim().split("\\s+(?i:as)\\s+");
            idx[i] = index(f[0]);
            out[i] = f.length > 1 ? f[1].trim() : f[0].trim();
        }
        List<Object[]> res = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] n = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) n[i] = r[idx[i]];
            res.add(n);
        }
        return new MemDataSet(out, res);
    }

    @Override
    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    /** Order of rows for "field [asc|desc]" items. */
    public Comparator<Object[]> comparator(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int i = index(p[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            cmp = cmp.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        return cmp;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    static Object max(Object acc, Object v) {
        return v == null ? acc : acc == null || compare(v, acc) > 0 ? v : acc;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows().iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new R(it.next());
            }
        };
    }

    private final class R implements Row {
        private final Object[] v;

        R(Object[] v) {
            this.v = v;
        }

        public Object get(String field) {
            return v[index(field)];
        }

        public Object get(int index) {
            return v[index];
        }

        private Object as(String field, Class<?> type) {
            Object x = get(field);
            return x == null ? null : DynamicProperty.convert(x, type, field);
        }

        public String getString(String field) {
            return (String) as(field, String.class);
        }

        public Long getLong(String field) {
            return (Long) as(field, Long.class);
        }

        public Integer getInteger(String field) {
            return (Integer) as(field, Integer.class);
        }

        public BigDecimal getBigDecimal(String field) {
            return (BigDecimal) as(field, BigDecimal.class);
        }

        public Boolean getBoolean(String field) {
            return (Boolean) as(field, Boolean.class);
        }

        public Date getDate(String field) {
            return DynamicProperty.toDate(get(field));
        }
    }
}
