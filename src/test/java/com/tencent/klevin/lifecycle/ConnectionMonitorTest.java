/*
 * Checks that ConnectionMonitor tracks started activities. It must stay in the foreground while at
 * least one activity is started. Its listener must be told once on entering the foreground and
 * once on leaving, so two overlapping activities give the event string FB.
 */
package com.tencent.klevin.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {
    /**
     * Records listener calls in order: F for foreground and B for background.
     */
    private final StringBuilder events = new StringBuilder();
    // the monitor holds its listeners weakly
    private final ConnectionMonitor.ForegroundListener listener = new ConnectionMonitor.ForegroundListener() {
        @Override
        public void onForeground() {
            events.append("F");
        }

        @Override
        public void onBackground() {
            events.append("B");
        }
    };

    @Test
    public void foregroundFollowsStartedActivities() throws Exception {
        SdkTestHelper.init();
        ConnectionMonitor monitor = ConnectionMonitor.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        if (KlevinSdk.getInstance().getContext() != app) {
            // the SDK registered on the Application of an earlier test: join this test's one the same way
            app.registerActivityLifecycleCallbacks(monitor);
        }
        monitor.addListener(listener);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(monitor.isForeground());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        // Stopping the first activity while the second is still started must not fire
        // onBackground, which is why the expected string has a single B.
        first.stop();
        assertTrue(monitor.isForeground());
        second.stop();
        assertFalse(monitor.isForeground());
        assertEquals("FB", events.toString());
    }
}
