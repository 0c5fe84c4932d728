package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/* Stand-in of the platform's ResultSetHandler: turns a JDBC result set into a value. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws SQLException;
}
