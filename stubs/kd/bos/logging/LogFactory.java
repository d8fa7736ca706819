// Stand-in of the host platform: loggers writing to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getSimpleName());
    }

    static class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object[] args) {
            String text = String.valueOf(msg);
            if (args != null) {
                for (Object arg : args) {
                    int i = text.indexOf("{}");
                    if (i < 0) {
                        text = text + " " + arg;
                    } else {
                        text = text.substring(0, i) + arg + text.substring(i + 2);
                    }
                }
            }
            System.err.println(level + " " + name + " - " + text);
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), null);
            e.printStackTrace();
        }

        @Override
        public void error(String msg, Throwable e) {
            write("ERROR", msg, null);
            e.printStackTrace();
        }

        @Override
        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }

        @Override
        public boolean isInfoEnabled() {
            // Always true in this stub, so code that checks it before logging always builds its
            // info messages; the platform's loggers answer according to their configured level.
            return true;
        }
    }
}
