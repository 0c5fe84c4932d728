package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/* Stand-in of the platform's GroupbyDataSet: aggregations over the groups of a DataSet; finish() gives the result
   (the group fields, then one field per aggregation named like its field). */
public class GroupbyDataSet {
    private final MemDataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(MemDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /**
     * Max is the only aggregation in this stub; the platform's GroupbyDataSet also offers others
     * such as sum and count.
     */
    public GroupbyDataSet max(String field) {
        aggs.add(new String[] {"max", field});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        int[] keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) keyIdx[i] = source.index(keys[i]);
        for (Object[] r : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (int k : keyIdx) key.add(r[k]);
            Object[] acc = groups.computeIfAbsent(key, x -> new Object[aggs.size()]);
            for (int a = 0; a < aggs.size(); a++) {
                acc[a] = MemDataSet.max(acc[a], r[source.index(aggs.get(a)[1])]);
            }
        }
        String[] names = new String[keys.length + aggs.size()];
        System.arraycopy(keys, 0, names, 0, keys.length);
        for (int a = 0; a < aggs.size(); a++) names[keys.length + a] = aggs.get(a)[1];
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, Object[]> g : groups.entrySet()) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < keys.length; i++) r[i] = g.getKey().get(i);
            System.arraycopy(g.getValue(), 0, r, keys.length, aggs.size());
            rows.add(r);
        }
        return new MemDataSet(names, rows);
    }
}
