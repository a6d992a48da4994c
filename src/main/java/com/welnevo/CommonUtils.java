/*
 * Static helpers for turning arrays and lists into bracketed comma-separated strings, reading the
 * app's uid from a Context, and closing streams without throwing. Each method handles null, empty
 * or failing input by returning a fixed fallback value or logging the error.
 */
package com.welnevo;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

public abstract class CommonUtils {
    /**
     * Returns null for an empty array, and also when no element gives usable text. For example,
     * {"a", null, "x,y"} gives "[a,,]", while {null, "null"} gives null.
     */
    public static String arrayToString(Object[] values) {
        if (values.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder("[");
        String separator = "";
        boolean allBlank = true;
        for (Object value : values) {
            builder.append(separator);
            String item = "";
            if (value != null) {
                String text = value.toString();
                // Text equal to "null" or holding a bracket or comma becomes an empty slot, so the
                // output stays parseable; (?s) lets the pattern match across line breaks.
                if (!text.equals("null") && !text.matches("(?s).*[\\[,\\]].*")) {
                    item = text;
                    allBlank = false;
                }
                builder.append(item);
            } else {
                builder.append(item);
            }
            separator = ",";
        }
        builder.append("]");
        if (allBlank) {
            return null;
        }
        return builder.toString();
    }

    /**
     * A null or empty list gives "-32768", and each null element is written as -32768, so [1,
     * null] gives "[1,-32768]".
     */
    public static String listToString(List<?> list) {
        if (list == null || list.size() == 0) {
            return "-32768";
        }
        StringBuilder builder = new StringBuilder("[");
        String separator = "";
        for (Object value : list) {
            builder.append(separator);
            String item = "-32768";
            if (value != null) {
                item = value.toString();
            }
            builder.append(item);
            separator = ",";
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns 0 when the context is null or when the package lookup throws.
     */
    public static int getAppUid(Context context) {
        ApplicationInfo applicationInfo;
        try {
            if (context != null) {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            } else {
                applicationInfo = null;
            }
            if (applicationInfo != null) {
                return applicationInfo.uid;
            }
            return 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Only InputStream, OutputStream, Writer and Reader are closed; any other type is ignored. A
     * close failure is logged and not thrown.
     */
    public static void closeQuietly(Object closeable) {
        if (closeable != null) {
            try {
                if (closeable instanceof InputStream) {
                    ((InputStream) closeable).close();
                } else if (closeable instanceof OutputStream) {
                    ((OutputStream) closeable).close();
                } else if (closeable instanceof Writer) {
                    ((Writer) closeable).close();
                } else if (closeable instanceof Reader) {
                    ((Reader) closeable).close();
                }
            } catch (Exception e) {
                Logger.error("TUUtilityFunctions", e, "Error closing stream.");
            }
        }
    }
}
