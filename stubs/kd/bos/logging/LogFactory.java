// Stand-in for the platform's logger factory; logs go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Object... args) {
                Throwable t = null;
                StringBuilder sb = new StringBuilder(msg == null ? "null" : msg);
                for (Object a : args) {
                    if (a instanceof Throwable) {
                        t = (Throwable) a;
                    } else {
                        int i = sb.indexOf("{}");
                        if (i >= 0) {
                            sb.replace(i, i + 2, String.valueOf(a));
                        }
                    }
                }
                // Every level, debug included, goes straight to standard error here, while the
                // platform's logger hands messages to its logging backend.
                System.err.println(level + " " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace();
                }
            }
            public void debug(String msg, Object... args) { out("DEBUG", msg, args); }
            public void info(String msg, Object... args) { out("INFO", msg, args); }
            public void warn(String msg, Object... args) { out("WARN", msg, args); }
            public void warn(Throwable e) { out("WARN", String.valueOf(e.getMessage()), e); }
            public void error(String msg, Object... args) { out("ERROR", msg, args); }
            public void error(Throwable e) { out("ERROR", String.valueOf(e.getMessage()), e); }
        };
    }
}
