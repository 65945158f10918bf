package kd.bos.logging;

/**
 * Stand-in for the platform's log factory: its loggers write to standard error.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO  " + type.getName() + " - " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getName() + " - " + message);
            }
        };
    }
}
