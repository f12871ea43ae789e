/*
 * Builds a one-line dump of an object's fields in the form "[Name = { a : 1, b : 2 }]", skipping
 * null values; the JSON model classes call it from toString.
 */
package com.raltatro.athome.weatherstation.observations.json;

public class ToStringBuilder {

    private final StringBuilder mStringBuilder = new StringBuilder();
    private boolean mHasContent = false;

    public ToStringBuilder(Object o) {
        // A null object still yields a header, "[null = { ".
        String objectName = (o != null ? o.getClass().getSimpleName() : "null");
        mStringBuilder.append("[").append(objectName).append(" = { ");
    }

    /**
     * Null values are dropped entirely, and mHasContent puts ", " only between printed fields.
     */
    public ToStringBuilder append(String fieldName, Object fieldValue) {
        if (fieldValue != null) {
            if (mHasContent) {
                mStringBuilder.append(", ");
            }
            mStringBuilder.append(fieldName).append(" : ").append(fieldValue);
            mHasContent = true;
        }
        return this;
    }

    /**
     * Appends the closing text each time it is called, so call it once per builder.
     */
    @Override
    public String toString() {
        return mStringBuilder.append(" }]").toString();
    }
}
