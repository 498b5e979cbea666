/*
 * Keeps an in-memory broadcast bus for the process. A lazily made singleton holds each receiver
 * with its filter, and send() matches an intent's action against every filter. It then posts each
 * matching receiver's onReceive to the main thread through ThreadUtils. register, unregister and
 * the matching step share the map under the instance lock, while delivery happens later, outside
 * it. Only the action is compared; categories and data in a filter are not checked.
 */
package com.tencent.klevin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcasts within the app's process (such as com.tencent.klevin.config.ACTION_CONFIG_UPDATE):
 * receivers registered here get the intents whose action their filter names, on the main thread.
 */
public class BroadcastUtils {
    /**
     * volatile so the double-checked locking in get() never hands out a half-built instance.
     */
    private static volatile BroadcastUtils instance;
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private BroadcastUtils(Context context) {
        // Keeps the application context so the singleton holds no Activity; the context passed to
        // the first get() is the one used.
        this.context = context.getApplicationContext();
    }

    public static BroadcastUtils get(Context context) {
        if (instance == null) {
            synchronized (BroadcastUtils.class) {
                if (instance == null) {
                    instance = new BroadcastUtils(context);
                }
            }
        }
        return instance;
    }

    public synchronized void register(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its filter rather than adding a second
        // entry.
        receivers.put(receiver, filter);
    }

    public synchronized void unregister(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Hands the intent to each matching receiver; false when none matches.
     */
    public boolean send(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        // Matches are copied out under the lock, so a receiver can register or unregister during
        // onReceive without disturbing this loop.
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().hasAction(intent.getAction())) {
                    matched.add(entry.getKey());
                }
            }
        }
        for (final BroadcastReceiver receiver : matched) {
            // Each receiver gets its own posted Runnable, even when send runs on the main thread,
            // so onReceive never runs inside send. A receiver unregistered after matching still
            // gets this intent.
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(context, intent);
                }
            });
        }
        // True means at least one receiver was queued, not that any has received it yet.
        return !matched.isEmpty();
    }
}
