/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The "fields" parameter: the response fields asked for, comma-separated.
 */
package com.hamweather.aeris.communication.parameter;

public class FieldsParameter extends Parameter {

    private FieldsParameter(String fields) {
        super("fields", fields);
    }

    public static FieldsParameter initWith(String... fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            if (b.length() > 0) b.append(',');
            b.append(f);
        }
        return new FieldsParameter(b.toString());
    }
}
