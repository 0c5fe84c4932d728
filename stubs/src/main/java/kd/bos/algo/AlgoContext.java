package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's AlgoContext: DataSets made on this thread while it is open are closed with it. */
public class AlgoContext implements AutoCloseable {
    private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();
    private final AlgoContext outer;
    private final List<DataSet> dataSets = new ArrayList<>();

    AlgoContext() {
        outer = CURRENT.get();
        CURRENT.set(this);
    }

    static void register(DataSet ds) {
        AlgoContext c = CURRENT.get();
        if (c != null) c.dataSets.add(ds);
    }

    @Override
    public void close() {
        dataSets.forEach(DataSet::close);
        dataSets.clear();
        if (CURRENT.get() == this) {
            if (outer == null) CURRENT.remove(); else CURRENT.set(outer);
        }
    }
}
