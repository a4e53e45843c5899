/*
 * Writes log lines whose tag can carry a caller-supplied suffix and whose message is prefixed with
 * the calling class, method, line and thread id. Each public method funnels into a two- or
 * three-argument form, which formats the message by walking the current stack to find the first
 * frame outside this class.
 */
package com.fenlania.internal.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Utility class for logging.
 */
public final class Logger {

    private static final String TAG = "TRLogTag";

    private Logger() {
        // do not instantiate
    }

    /**
     * An empty or null suffix gives the bare tag; a suffix of "Net" gives "TRLogTag-Net".
     */
    private static String getTag(String clazz) {

        if (TextUtils.isEmpty(clazz)) {
            return TAG;
        }

        return String.format("%s%s%s",
                TAG,
                "-",
                clazz);
    }

    public static void v(String msg) {
        v(msg, null);
    }

    public static void v(String msg, String clazz) {
    }

    public static void d(String msg) {
        d(msg, null);
    }

    public static void d(String msg, String clazz) {
    }


    public static void i(String msg) {
        i(msg, null);
    }

    public static void i(String msg, String clazz) {
        String formattedString = formatMessage(msg);
        Log.i(getTag(clazz), formattedString);
    }

    public static void w(String msg) {
        w(msg, null);
    }

    public static void w(String msg, String clazz) {
        String formattedString = formatMessage(msg);
        Log.w(getTag(clazz), formattedString);
    }

    public static void e(String msg) {
        // The cast is needed because a bare null would match both the String and the Throwable
        // overloads.
        e(msg, (String) null);
    }

    public static void e(String msg, String clazz) {
        String formattedString = formatMessage(msg);
        Log.e(getTag(clazz), formattedString);
    }

    public static void e(String msg, Throwable t) {
        e(msg, t, null);
    }

    public static void e(String msg, Throwable t, String clazz) {
        String formattedString = formatMessage(msg);
        Log.e(getTag(clazz), formattedString, t);
    }

    private static String formatMessage(String msg) {
        StackTraceElement s = getCallingStackTraceElement();
        String formattedMessage = String.format(
                Locale.getDefault(),
                "[%s:%s:%d:tid%d] ",
                s.getClassName(),
                s.getMethodName(),
                s.getLineNumber(),
                Thread.currentThread().getId());
        return formattedMessage + msg;
    }


    /**
     * Takes two passes: first locate the earliest Logger frame, then return the first frame after
     * it that belongs to another class, which is the caller.
     */
    private static StackTraceElement getCallingStackTraceElement() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int firstElementIndexForLoggerClass = getFirstElementIndexForLoggerClass(stackTraceElements);
        return getFirstElementInCallingClass(stackTraceElements, firstElementIndexForLoggerClass);
    }

    private static int getFirstElementIndexForLoggerClass(StackTraceElement[] stackTraceElements) {
        // Stays 0 when no Logger frame is found, so the second pass then scans from the start of
        // the stack.
        int firstElementIndexForLoggerClass = 0;
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement s = stackTraceElements[i];
            if (stackTraceElementIsForLoggerClass(s)) {
                firstElementIndexForLoggerClass = i;
                break;
            }
        }
        return firstElementIndexForLoggerClass;
    }

    private static StackTraceElement getFirstElementInCallingClass(StackTraceElement[] stackTraceElements, int firstElementIndexForLoggerClass) {
        for (int i = firstElementIndexForLoggerClass; i < stackTraceElements.length; i++) {
            StackTraceElement s = stackTraceElements[i];
            if (!stackTraceElementIsForLoggerClass(s)) {
                return s;
            }
        }
        // Reached only when every frame from the start index on belongs to Logger; the top stack
        // frame is then used instead.
        return stackTraceElements[0];
    }

    private static String getLoggerClassName() {
        return Logger.class.getName();
    }

    private static boolean stackTraceElementIsForLoggerClass(StackTraceElement s) {
        String loggerClassName = getLoggerClassName();
        return s.getClassName().equals(loggerClassName);
    }
}
