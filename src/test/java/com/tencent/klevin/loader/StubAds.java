package com.tencent.klevin.loader;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.config.adsettings.AdConfigManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: SDK state a test needs for a while, and ads loaded from the stub server through AdLoader. */
public class StubAds {

    /** Sets a field of the one KlevinSdk and gives back its old value. */
    public static Object setSdkField(String name, Object value) throws Exception {
        Field field = KlevinSdk.class.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(KlevinSdk.getInstance());
        field.set(KlevinSdk.getInstance(), value);
        return old;
    }

    /** The SDK keeps the first test's Application; activities it starts are seen through the current one. */
    public static void useCurrentApplication() throws Exception {
        setSdkField("context", RuntimeEnvironment.getApplication());
    }

    public static KlevinConfig config(String serverUrl, String appId) {
        return new KlevinConfig.Builder().appId(appId).serverUrl(serverUrl).build();
    }

    public static void sdkConfig(String sdkJson) {
        AdConfigManager.getInstance().parseConfig("{\"klevinsdk\":" + sdkJson + "}");
    }

    public static void await(Callable<Boolean> done) throws Exception {
        if (!SdkTestHelper.await(done)) {
            throw new AssertionError("timed out");
        }
    }

    public static AdInfo load(AdRequest request) throws Exception {
        final List<AdInfo> ads = new ArrayList<>();
        new AdLoader(request, null) {
            @Override
            void onAdsLoaded(List<AdInfo> loaded) {
                ads.addAll(loaded);
            }
        }.load();
        await(() -> !ads.isEmpty());
        return ads.get(0);
    }
}
