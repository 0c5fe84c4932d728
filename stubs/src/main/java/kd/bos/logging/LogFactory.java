/*
 * Wraps a java.util.logging Logger of the given name as a Log, filling each "{}" with the next
 * argument; the static block sets a default SimpleFormatter format when none is set.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/* Stand-in of the platform's LogFactory: Log over java.util.logging. */
public class LogFactory {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s - %5$s%6$s%n");
        }
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String msg, Throwable e, Object... args) {
                if (!logger.isLoggable(level)) return;
                StringBuilder b = new StringBuilder();
                int from = 0;
                int i = 0;
                String m = String.valueOf(msg);
                for (int at; args != null && i < args.length && (at = m.indexOf("{}", from)) >= 0; from = at + 2) {
                    b.append(m, from, at).append(args[i++]);
                }
                b.append(m.substring(from));
                logger.log(level, b.toString(), e);
            }

            public void info(String msg, Object... args) {
                log(Level.INFO, msg, null, args);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, null, args);
            }

            public void warn(Throwable e) {
                log(Level.WARNING, String.valueOf(e), e);
            }

            public void warn(String msg, Throwable e) {
                log(Level.WARNING, msg, e);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, null, args);
            }

            public void error(Throwable e) {
                log(Level.SEVERE, String.valueOf(e), e);
            }

            public void error(String msg, Throwable e) {
                log(Level.SEVERE, msg, e);
            }
        };
    }
}
