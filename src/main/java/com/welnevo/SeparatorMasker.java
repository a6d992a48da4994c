package com.welnevo;

/**
 * Abstract base class for string masking behavior using separators
 */
public abstract class SeparatorMasker {


    public abstract String getSeparator();

    public abstract String getJoiner();

    /**
     * Keeps the leading segments and replaces the last two segments with "x".
     *
     * @param value : Input string with separators
     * @return : Masked string, if input is null or empty, returns input as is.
     */
    public final String maskMiddleSegments(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        // The separator is used as a regular expression, and split drops trailing empty segments.
        String[] segments = value.split(getSeparator());
        StringBuilder result = new StringBuilder();
        // With fewer than three segments every segment becomes "x". For example, "a.b.c.d" becomes
        // "a.b.x.x" when the joiner is ".".
        int maskedStartIndex = segments.length - 2;

        for (int index = 0; index < segments.length; index++) {
            if (index < maskedStartIndex) {
                result.append(segments[index]);
            } else {
                result.append("x");
            }

            if (index < segments.length - 1) {
                result.append(getJoiner());
            }
        }

        return result.toString();
    }
}
