/*
 * Reads device facts from a Context on demand and caches nothing: the Android ID, the last known
 * location, fields from Build, and the IMEI. Methods that need a runtime permission check it
 * through granted() first. When the permission is missing or the system call throws, they return
 * null or "" instead, so callers handle empty values rather than exceptions. getOaid returns "" in
 * every case.
 */
package com.tencent.klevin.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息：设备给出什么就是什么，缺少权限或标识时为空
 */
public class ClientInfo {

    private final Context context;

    public ClientInfo(Context context) {
        this.context = context;
    }

    /**
     * True only for PERMISSION_GRANTED; this Context.checkSelfPermission call needs API 23 or
     * later.
     */
    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        // ANDROID_ID can come back null, which is mapped to "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // Either fine or coarse permission is enough; with neither, null is returned before
        // LocationManager is touched.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers, and the first non-null last-known
            // fix wins, so the result depends on provider order and may be stale. A
            // SecurityException lands in the catch and gives null.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (Exception e) {
            // 无可用的位置
        }
        return null;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * OAID 由厂商的接口给出，此处没有接入，为空
     */
    public String getOaid() {
        return "";
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImei() {
        // Without READ_PHONE_STATE the TelephonyManager is never queried.
        if (!granted(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei needs API 26, and on newer systems it can throw SecurityException even when
            // the permission is granted; the catch turns that into "".
            String imei = manager.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
