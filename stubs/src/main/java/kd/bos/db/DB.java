package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

/* Stand-in of the platform's DB: raw SQL on the stand-in's H2 database (inside the thread's transaction when there
   is one) and id generation from one sequence. */
public class DB {
    private static volatile String url;
    private static final AtomicLong IDS = new AtomicLong();

    /** Points DB at a database (the previous in-memory one is shut down) and restarts the id sequence (Host.boot). */
    public static void init(String jdbcUrl, long firstId) {
        if (url != null) {
            try (Connection c = openConnection(); Statement st = c.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already gone
            }
        }
        url = jdbcUrl;
        IDS.set(firstId);
    }

    public static Connection openConnection() throws SQLException {
        if (url == null) throw new KDException("数据库未启动，请先调用 Host.boot()。");
        return DriverManager.getConnection(url, "sa", "");
    }

    public interface SqlWork<T> {
        T run(Connection c) throws SQLException;
    }

    /** Runs work on the current transaction's connection, or on a new auto-commit connection. */
    public static <T> T withConnection(SqlWork<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) return work.run(tx.getConnection());
            try (Connection c = openConnection()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new KDException("数据库操作失败：" + e.getMessage(), e);
        }
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) ids[i] = genGlobalLongId();
        return ids;
    }

    public static long[] genLongIds(String tableName, int count) {
        return genGlobalLongIds(count);
    }

    static String clean(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            if (v instanceof ILocaleString) v = ((ILocaleString) v).getLocaleValue();
            ps.setObject(i + 1, v);
        }
    }

    /**
     * In this stub the route argument is ignored here and in update, execute and query, so every
     * statement runs on the one database that init set. The platform instead runs a statement on
     * the database that the route names.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(clean(sql))) {
                for (Object[] p : params) {
                    bind(ps, p);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(clean(sql))) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(clean(sql))) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(clean(sql))) {
                bind(ps, params);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** Runs a script of statements separated by ";" at line ends ("--" comment lines skipped). */
    public static void executeScript(String script) {
        withConnection(c -> {
            StringBuilder b = new StringBuilder();
            for (String line : script.split("\\r?\\n")) {
                if (!line.trim().startsWith("--")) b.append(line).append('\n');
            }
            try (Statement st = c.createStatement()) {
                for (String s : b.toString().split(";\\s*(\\n|$)")) {
                    if (!s.trim().isEmpty()) st.execute(s);
                }
            }
            return null;
        });
    }
}
