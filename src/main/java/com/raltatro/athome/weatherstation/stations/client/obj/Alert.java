package com.raltatro.athome.weatherstation.stations.client.obj;

/**
 * An alert rule of the alerts API. Gson fills these fields by name, so field names are the JSON
 * keys that MlAPIUtils also writes.
 */
public class Alert {
    String id;
    String name;
    /** The observed value, such as "indoor.temp". */
    String field;
    /** The comparison: "max", "min", "range" or "equal". */
    String type;
    long min;
    long max;
    long equal;
    long triggerTime;
    long resendTime;
    boolean active;
    boolean enabled;

    public Alert() {}

    /** A copy, for a request that converts its values while the list keeps the shown ones. */
    public Alert(Alert other) {
        id = other.id;
        name = other.name;
        field = other.field;
        type = other.type;
        min = other.min;
        max = other.max;
        equal = other.equal;
        triggerTime = other.triggerTime;
        resendTime = other.resendTime;
        active = other.active;
        enabled = other.enabled;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getField() {
        return field;
    }
    public void setField(String field) {
        this.field = field;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public long getMin() {
        return min;
    }
    public void setMin(long min) {
        this.min = min;
    }
    public long getMax() {
        return max;
    }
    public void setMax(long max) {
        this.max = max;
    }
    public long getEqual() {
        return equal;
    }
    public void setEqual(long equal) {
        this.equal = equal;
    }
    public long getTriggerTime() {
        return triggerTime;
    }
    public long getResendTime() {
        return resendTime;
    }
    public boolean isActive() {
        return active;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
