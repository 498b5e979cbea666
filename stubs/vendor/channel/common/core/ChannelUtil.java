/*
 * Stand-in for the channel library (not the real library): reads the channel info that packaging
 * wrote into the installed APK as a JSON object in the APK's zip comment, e.g.
 * {"channel":"store","firstchannel":"10","subchannel":"20"}. No such info gives null / "".
 */
package vendor.channel.common.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

public final class ChannelUtil {
    private static final String TAG = "ChannelUtil";
    private static final String KEY_CHANNEL = "channel";

    private ChannelUtil() {
    }

    public static ChannelInfo readChannelInfo(Context context) {
        JSONObject json = readJson(context);
        if (json == null) {
            return null;
        }
        Map<String, String> extraInfo = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!KEY_CHANNEL.equals(key)) {
                extraInfo.put(key, json.optString(key));
            }
        }
        return new ChannelInfo(json.optString(KEY_CHANNEL), extraInfo);
    }

    public static String readChannelValue(Context context, String key) {
        JSONObject json = readJson(context);
        return json == null ? "" : json.optString(key, "");
    }

    private static JSONObject readJson(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            String comment = zip.getComment();
            return comment == null || comment.isEmpty() ? null : new JSONObject(comment);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no channel info in " + apk + ": " + e);
            return null;
        }
    }
}
