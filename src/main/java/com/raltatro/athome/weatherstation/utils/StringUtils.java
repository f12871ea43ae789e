package com.raltatro.athome.weatherstation.utils;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Appends the parts to the builder with the separator between them: ("a", "b") gives "a, b".
     */
    public static StringBuilder concatWithSeparator(StringBuilder builder, String separator, String... parts) {
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(parts[i]);
        }
        return builder;
    }
}
