package com.raltatro.retrofit.obj;

/**
 * A phone registered to receive a station's alerts.
 */
public class Remote {
    public String token;
    public int deviceType;

    @Override
    public String toString() {
        return "Remote [token=" + token + ", deviceType=" + deviceType + "]";
    }
}
