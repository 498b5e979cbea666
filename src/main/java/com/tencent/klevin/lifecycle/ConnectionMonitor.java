/*
 * Tracks whether any activity of the app is started by counting onActivityStarted and
 * onActivityStopped callbacks, and tells weakly held listeners when the count leaves or returns to
 * zero. Callbacks flow only after registerCallbacks (directly or through register) hooks the
 * singleton into the Application, and the registered flag keeps that hook to one per instance. The
 * count changes only inside the two lifecycle callbacks, while isForeground may be read from any
 * thread through the volatile flag. For example, A starts (0 to 1, onForeground), B starts (1 to
 * 2, no event), A stops (2 to 1), B stops (1 to 0, onBackground).
 */
package com.tencent.klevin.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tracks whether the app is in the foreground by counting started activities
 * and notifies the registered listeners on each transition.
 */
public class ConnectionMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Listeners are held through WeakReference so the monitor does not keep them alive; cleared
     * entries are skipped during notification but stay in the list.
     */
    private ArrayList<WeakReference<ForegroundListener>> listeners = new ArrayList<>();

    private boolean registered;

    private int startedCount = 0;

    /**
     * Volatile so threads other than the one delivering lifecycle callbacks see the latest
     * transition.
     */
    private volatile boolean foreground;

    private ConnectionMonitor() {
    }

    public static ConnectionMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void registerCallbacks(Application application) {
        if (registered) {
            return;
        }

        application.registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    /**
     * Only the application context is used, so passing an Activity never ties the monitor to that
     * Activity; a context whose application context is not an Application registers nothing.
     */
    public void register(Context context) {
        if (context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            registerCallbacks((Application) appContext);
        }
    }

    /**
     * No duplicate check: adding the same listener twice makes it notified twice per transition,
     * and adding null leaves an entry whose get() is null and is skipped.
     */
    public void addListener(ForegroundListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the first started activity (0 to 1)
        // counts as entering the foreground.
        if (startedCount++ == 0) {
            // forground here
            foreground = true;

            // Iterating a clone lets a listener add listeners from inside its callback without a
            // ConcurrentModificationException on the live list.
            for (WeakReference<ForegroundListener> ref : (ArrayList<WeakReference<ForegroundListener>>) listeners.clone()) {
                if (ref == null) {
                    continue;
                }

                ForegroundListener listener = ref.get();
                if (listener == null) {
                    continue;
                }

                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new value, so only the last stopped activity (1 to 0) counts
        // as going to the background.
        if (--startedCount == 0) {
            // backforground here
            foreground = false;

            for (WeakReference<ForegroundListener> ref : (ArrayList<WeakReference<ForegroundListener>>) listeners.clone()) {
                if (ref == null) {
                    continue;
                }

                ForegroundListener listener = ref.get();
                if (listener == null) {
                    continue;
                }

                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    private static class SingletonHolder {
        private static final ConnectionMonitor INSTANCE = new ConnectionMonitor();
    }
}
