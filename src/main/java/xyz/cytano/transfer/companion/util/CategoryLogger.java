/*
 * Sends log messages to the shared AppLogger.INSTANCE, always tagged with the category fixed at
 * construction. The static debug, info and warn helpers take the logger explicitly and pass no
 * extra data. The two WithStack methods build a two-entry map holding the exception message and a
 * shortened stack trace. They pass that map as extras at ERROR or WARN level.
 */
package xyz.cytano.transfer.companion.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Scoped logger for a specific log category. All messages from this
 * instance are tagged with the given [category].
 */
public final class CategoryLogger {
    public final AppLogger.Category category;

    public CategoryLogger(AppLogger.Category category) {
        this.category = category;
    }

    /**
     * Being static, this needs a non-null logger argument, since reading logger.category on null
     * throws NullPointerException.
     */
    public static void debug(CategoryLogger logger, String message) {
        AppLogger.INSTANCE.log$app_directRelease(logger.category, AppLogger.Level.DEBUG, message, null);
    }

    public static void info(CategoryLogger logger, String message) {
        AppLogger.INSTANCE.log$app_directRelease(logger.category, AppLogger.Level.INFO, message, null);
    }

    public static void warn(CategoryLogger logger, String message) {
        AppLogger.INSTANCE.log$app_directRelease(logger.category, AppLogger.Level.WARN, message, null);
    }

    public final void errorWithStack(Exception exception, String message) {
        Pair[] pairArr = new Pair[2];
        // getMessage can return null, in which case the "error" entry carries a null value rather
        // than being left out.
        String errorMessage = exception.getMessage();
        pairArr[0] = new Pair("error", errorMessage);
        StringWriter stringWriter = new StringWriter();
        // The PrintWriter buffers what it writes, so it is flushed before toString; otherwise part
        // of the trace could be missing from the captured text.
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        printWriter.flush();
        String stackTrace = stringWriter.toString();
        // Only the first 500 characters of the stack trace are logged
        pairArr[1] = new Pair("stack", StringsKt.take(stackTrace, 500));
        Map extra = MapsKt.mapOf(pairArr);
        AppLogger.INSTANCE.log$app_directRelease(this.category, AppLogger.Level.ERROR, message, extra);
    }

    /**
     * Unlike the static warn, this attaches the error and stack extras while logging at WARN
     * level.
     */
    public final void warnWithStack(Exception exception, String message) {
        Pair[] pairArr = new Pair[2];
        String errorMessage = exception.getMessage();
        pairArr[0] = new Pair("error", errorMessage);
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        printWriter.flush();
        String stackTrace = stringWriter.toString();
        // Only the first 500 characters of the stack trace are logged
        pairArr[1] = new Pair("stack", StringsKt.take(stackTrace, 500));
        Map extra = MapsKt.mapOf(pairArr);
        AppLogger.INSTANCE.log$app_directRelease(this.category, AppLogger.Level.WARN, message, extra);
    }
}
