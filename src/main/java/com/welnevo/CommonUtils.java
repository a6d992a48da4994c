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
     * Returns null for an empty array, or when no element gives usable text; otherwise gives a
     * bracketed, comma-separated list.
     */
    public static String arrayToString(Object[] objArr) {
        if (objArr.length == 0) {
            return null;
        }
        StringBuilder append = new StringBuilder("[");
        String str = "";
        boolean z = true;
        for (Object obj : objArr) {
            append.append(str);
            String str2 = "";
            if (obj != null) {
                String obj2 = obj.toString();
                // Text that is "null" or contains '[', ',' or ']' is left blank so it cannot break
                // the list format. For example, {"a", "x,y"} gives "[a,]".
                if (!obj2.equals("null") && !obj2.matches("(?s).*[\\[,\\]].*")) {
                    str2 = obj2;
                    z = false;
                }
                append.append(str2);
            } else {
                append.append(str2);
            }
            str = ",";
        }
        append.append("]");
        if (z) {
            return null;
        }
        return append.toString();
    }

    public static String listToString(List<?> list) {
        if (list == null || list.size() == 0) {
            // A null or empty list gives the sentinel "-32768" instead of "[]"; null elements get
            // the same sentinel, so [1, null] gives "[1,-32768]".
            return "-32768";
        }
        StringBuilder append = new StringBuilder("[");
        String str = "";
        for (Object obj : list) {
            append.append(str);
            String str2 = "-32768";
            if (obj != null) {
                str2 = obj.toString();
            }
            append.append(str2);
            str = ",";
        }
        append.append("]");
        return append.toString();
    }

    /**
     * Returns 0 when the context is null or the package lookup throws, so 0 also means the uid is
     * unknown.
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

    public static void closeQuietly(Object obj) {
        if (obj != null) {
            try {
                // Only streams, readers and writers are closed; other types are ignored, and close
                // failures are logged, not thrown.
                if (obj instanceof InputStream) {
                    ((InputStream) obj).close();
                } else if (obj instanceof OutputStream) {
                    ((OutputStream) obj).close();
                } else if (obj instanceof Writer) {
                    ((Writer) obj).close();
                } else if (obj instanceof Reader) {
                    ((Reader) obj).close();
                }
            } catch (Exception e) {
                Logger.error("TUUtilityFunctions", e, "Error closing stream.");
            }
        }
    }
}
