package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/* Stand-in of the platform's TX: transactions of the current thread. The outermost one and each requiresNew own
   a JDBC connection (committed on close unless marked for rollback); a nested required joins the enclosing one. */
public class TX {
    static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        TXHandle outer = current();
        TXHandle h = outer == null ? new TXHandle(name, null, false) : new TXHandle(name, outer, false);
        STACK.get().push(h);
        return h;
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle outer = current();
        TXHandle h = new TXHandle(name, outer, outer != null);
        STACK.get().push(h);
        return h;
    }

    /** The innermost open transaction of this thread, or null. */
    public static TXHandle current() {
        return STACK.get().peek();
    }
}
