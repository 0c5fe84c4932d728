package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

/* Stand-in of the platform's TXHandle: one open transaction; markRollback() makes close() roll it back. */
public class TXHandle implements AutoCloseable {
    private final String name;
    private final TXHandle outer;
    private final boolean joined;
    private final Connection conn;
    private boolean rollback;
    private boolean done;

    TXHandle(String name, TXHandle outer, boolean joined) {
        this.name = name;
        this.outer = outer;
        this.joined = joined;
        try {
            if (joined) {
                conn = outer.conn;
            } else {
                conn = DB.openConnection();
                conn.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new KDException("开启事务失败：" + e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public Connection getConnection() {
        return conn;
    }

    public void markRollback() {
        rollback = true;
        if (joined) outer.markRollback();
    }

    public void commit() {
        if (done || joined) return;
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            done = true;
        } catch (SQLException e) {
            throw new KDException("提交事务失败：" + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        TX.STACK.get().remove(this);
        try {
            commit();
        } finally {
            if (!joined) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                    // closing only
                }
            }
        }
    }
}
