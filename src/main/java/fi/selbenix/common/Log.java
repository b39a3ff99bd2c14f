/*
 * Filters log calls against a shared numeric threshold and writes the ones that pass with a prefix
 * naming the calling class, method, line and thread, found by indexing into the current stack.
 * Output goes to Android's log under one fixed tag, or to standard output when
 * useDefaultJavaLogging is set. Public level methods funnel into a log overload, which applies the
 * threshold, then into performLog; the LogMessage and format-argument variants put off building
 * the text until the level is known to pass.
 */
package fi.selbenix.common;

public class Log {

    public static boolean useDefaultJavaLogging = false;

    /**
     * Highest level still written; a call passes when its level is at or below this, so the
     * default WARN drops INFO, DEBUG and VERBOSE.
     */
    public static int level = Level.WARN;

    private static void performLog(int level, String message, Throwable throwable, int extraLevel) {
        // The fixed offset assumes the call came through a level method such as warn and then a
        // log overload; callers adding their own wrapper frames pass extraLevel to skip that many
        // more.
        StackTraceElement callStack = Thread.currentThread().getStackTrace()[4 + 1 + extraLevel]; // skip the stack trace and logging frames
        String methodClassName = callStack.getClassName();
        String methodName = callStack.getMethodName();
        int lineNumber = callStack.getLineNumber();
        String threadName = Thread.currentThread().getName();
        String callStackFlat = "[" + methodClassName + "." + methodName + ":" + lineNumber + " (" + threadName + ")]";

        if(throwable != null) {
            String throwableString;
            // If the Android stack-trace call throws a RuntimeException, the throwable's toString
            // is used so the entry still carries the exception.
            try {
                throwableString = android.util.Log.getStackTraceString(throwable);
            }
            catch(RuntimeException ex) {
                throwableString = throwable.toString();
            }
            // A throwable alone becomes the whole message; with text it is appended after a comma.
            if(message == null) {
                message = throwableString;
            }
            else {
                message += ", " + throwableString;
            }
        }

        String logMessage = callStackFlat + " " + message;
        if(useDefaultJavaLogging) {
            System.out.println(getLevelDescription(level) + " " + logMessage);
        }
        else {
            // Levels other than the five defined ones write nothing here, while the
            // standard-output branch labels them UNKNOWN.
            switch (level) {
                case Level.ERROR:
                    android.util.Log.e("RICHIE", logMessage);
                    break;
                case Level.WARN:
                    android.util.Log.w("RICHIE", logMessage);
                    break;
                case Level.INFO:
                    android.util.Log.i("RICHIE", logMessage);
                    break;
                case Level.DEBUG:
                    android.util.Log.d("RICHIE", logMessage);
                    break;
                case Level.VERBOSE:
                    android.util.Log.v("RICHIE", logMessage);
                    break;
            }
        }
    }

    private static String getLevelDescription(int level) {
        switch (level) {
            case Level.ERROR:
                return "ERROR";
            case Level.WARN:
                return "WARN";
            case Level.INFO:
                return "INFO";
            case Level.DEBUG:
                return "DEBUG";
            case Level.VERBOSE:
                return "VERBOSE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Supplies message text lazily; message() runs only after the level check passes, so costly
     * strings are not built for dropped entries.
     */
    public interface LogMessage {
        String message();
    }

    public static void log(int level, String message, Throwable throwable) {
        // Substituting "(null)" keeps an entry visible when neither text nor throwable is given.
        if(message == null && throwable == null) {
            message = "(null)";
        }
        if(level > Log.level) {
            return;
        }

        performLog(level, message, throwable, 0);
    }

    /**
     * Same as the three-argument form but lets the caller skip extraLevel more stack frames when
     * finding the reported call site.
     */
    public static void log(int level, String message, Throwable throwable, int extraLevel) {
        if(message == null && throwable == null) {
            message = "(null)";
        }
        if(level > Log.level) {
            return;
        }

        performLog(level, message, throwable, extraLevel);
    }

    private static void log(int level, LogMessage message) {
        // A null supplier is dropped silently rather than logged as "(null)".
        if(message == null) {
            return;
        }
        if(level > Log.level) {
            return;
        }

        performLog(level, message.message(), null, 0);
    }

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    public static void error(LogMessage message) {
        log(Level.ERROR, message);
    }

    public static void error(Throwable throwable) {
        log(Level.ERROR, null, throwable);
    }

    // Warn is the default level
    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    public static void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    public static void warn(LogMessage message) {
        log(Level.WARN, message);
    }

    public static void warn(Throwable throwable) {
        log(Level.WARN, null, throwable);
    }

    public static void warn(String message, Object ... args) {
        // Checking the level before String.format avoids formatting text that log would then
        // discard; log repeats the check.
        if (level >= Level.WARN) {
            log(Level.WARN, String.format(message, args), null);
        }
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void info(LogMessage message) {
        log(Level.INFO, message);
    }

    public static void info(String message, Object ... args) {
        if (level >= Level.INFO) {
            log(Level.INFO, String.format(message, args), null);
        }
    }

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void debug(LogMessage message) {
        log(Level.DEBUG, message);
    }

    public static void debug(Throwable throwable) {
        log(Level.DEBUG, null, throwable);
    }

    public static void debug(String message, Object ... args) {
        if (isDebug()) {
            log(Level.DEBUG, String.format(message, args), null);
        }
    }

    public static void verbose(String message) {
        log(Level.VERBOSE, message, null);
    }

    public static void verbose(LogMessage message) {
        log(Level.VERBOSE, message);
    }

    public static void verbose(String message, Object ... args) {
        if (level >= Level.VERBOSE) {
            log(Level.VERBOSE, String.format(message, args), null);
        }
    }

    public static boolean isDebug() {
        return level >= Level.DEBUG;
    }

    public static boolean isVerbose() {
        return level >= Level.VERBOSE;
    }

    /**
     * Larger numbers mean more detail; a level is active when it is not above Log.level, so
     * setting Log.level to DEBUG admits ERROR, WARN, INFO and DEBUG.
     */
    public static class Level {
        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;
        public static final int DEBUG = 5;
        public static final int VERBOSE = 6;
    }
}
