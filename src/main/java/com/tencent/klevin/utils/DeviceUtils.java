package com.tencent.klevin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.DeviceComp;

import java.util.UUID;

/**
 * The device's id, the ticket the ad server gives it, and the device info last sent to the server.
 * Kept in the SDK's preferences.
 */
public class DeviceUtils {
    private static final String PREFS = "klevin_device";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TICKET = "ticket";
    private static final String KEY_DEVICE = "device";

    private static SharedPreferences getPrefs() {
        Context context = KlevinSdk.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * An id made once for this installation; "" before the SDK has a context.
     */
    public static synchronized String getDeviceId() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return "";
        }
        String deviceId = prefs.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static String getTicket() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? "" : prefs.getString(KEY_TICKET, "");
    }

    public static void saveTicket(String ticket) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_TICKET, ticket).apply();
        }
    }

    public static void saveDevice(DeviceComp device) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null && device != null) {
            prefs.edit().putString(KEY_DEVICE, Base64.encodeToString(MessageNano.toByteArray(device), Base64.NO_WRAP)).apply();
        }
    }

    /**
     * The device info to send along with a ticket: the server knows the device from the ticket, so an
     * unchanged device is sent as its id only; a changed one is sent whole and kept.
     */
    public static DeviceComp cacheDevice(DeviceComp device) {
        SharedPreferences prefs = getPrefs();
        String saved = prefs == null ? "" : prefs.getString(KEY_DEVICE, "");
        if (device != null && !TextUtils.isEmpty(saved)) {
            try {
                DeviceComp savedDevice = DeviceComp.parseFrom(Base64.decode(saved, Base64.NO_WRAP));
                if (MessageNano.messageNanoEquals(savedDevice, device)) {
                    DeviceComp idOnly = new DeviceComp();
                    idOnly.dc1 = device.dc1;
                    return idOnly;
                }
            } catch (InvalidProtocolBufferNanoException | IllegalArgumentException ignored) {
                // an unreadable saved device is replaced below
            }
        }
        saveDevice(device);
        return device;
    }

    public static String createRequestId() {
        return UUID.randomUUID().toString();
    }
}
