/*
 * Static logging front end. Each level method writes the message to android.util.Log, then hands
 * the same tag and message to every registered printer in registration order. The short names v,
 * d, i, w and e, plus log and logError, only forward to the long-named methods, so a level's
 * behavior lives in one place. Printers can be added but never removed.
 */
package com.tencent.klevin.base.log;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's one logger: each line goes to android.util.Log and to every registered printer.
 */
public class KlevinLogger {
    /**
     * CopyOnWriteArrayList lets logging threads iterate while another thread registers a printer,
     * without locking and without ConcurrentModificationException.
     */
    private static final List<IARMLogPrinter> printers = new CopyOnWriteArrayList<>();

    public static void registerPrinter(IARMLogPrinter printer) {
        // Null and already registered printers are skipped, so a printer receives each line once.
        if (printer != null && !printers.contains(printer)) {
            printers.add(printer);
        }
    }

    public static void verbose(String tag, String message) {
        // String.valueOf turns a null message into "null" for Log, which rejects null. Printers
        // still receive the original message, which may be null.
        Log.v(tag, String.valueOf(message));
        for (IARMLogPrinter printer : printers) {
            printer.v(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        for (IARMLogPrinter printer : printers) {
            printer.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        for (IARMLogPrinter printer : printers) {
            printer.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        for (IARMLogPrinter printer : printers) {
            printer.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        for (IARMLogPrinter printer : printers) {
            printer.e(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
        for (IARMLogPrinter printer : printers) {
            printer.e(tag, message, t);
        }
    }

    public static void v(String tag, String message) {
        verbose(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    /**
     * log writes at debug level and logError at error level, through the same paths as debug and
     * error.
     */
    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }
}
