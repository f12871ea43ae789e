package com.raltatro.athome.weatherstation.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

    private WifiUtils() {
    }

    /**
     * Android reports an SSID in double quotes when it is valid UTF-8, e.g. "\"home\"" gives "home".
     */
    public static String removeQuotation(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * @return the SSID of the network the phone is connected to, without quotes, or null
     */
    public static String getCurrentSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : removeQuotation(info.getSSID());
    }

    /**
     * In access-point mode the station's id is its MAC, which is the BSSID of its network:
     * "01:23:45:67:89:ab" gives "0123456789ab".
     */
    public static String getStationIDfromScanResult(ScanResult scanResult) {
        return scanResult.BSSID.replace(":", "");
    }
}
