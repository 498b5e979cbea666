/*
 * Checks that RenderTimeoutMonitor calls its callback with code 3005 once its delay has passed on
 * the main looper, and that cancel before then stops the call.
 */
package com.tencent.klevin.ads.widget.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RenderTimeoutMonitorTest {

    @Test
    public void firesAfterItsDelay_notAfterCancel() {
        // Both slots start at 0, so 0 means that monitor's callback never ran.
        final int[] codes = new int[2];
        RenderTimeoutMonitor fired = new RenderTimeoutMonitor((start, end, cost, code, msg) -> codes[0] = code, 3000);
        RenderTimeoutMonitor cancelled = new RenderTimeoutMonitor((start, end, cost, code, msg) -> codes[1] = code, 3000);
        fired.start();
        cancelled.start();
        cancelled.cancel();
        // 2999 ms is one short of the 3000 ms delay, so nothing has fired yet. The next
        // millisecond fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(0, codes[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(3005, codes[0]);
        assertEquals(0, codes[1]);
        fired.destroy();
    }
}
