/*
 * Obtains the notification manager with a low-importance, silent channel, and wraps
 * Notification.Builder so callers can set options without checking the API level.
 * getNotificationManager registers the channel on API 26+, and CompatBuilder tags every
 * notification with the same channel id, so the two ids must match. Setters that have no
 * equivalent on older versions do nothing there.
 */
package com.tencent.klevin.download.apkdownloader.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationHelper {
    /**
     * Returns null for a null context or when the service lookup yields null. Callers may run this
     * repeatedly; Android keeps a single channel per id.
     */
    public static NotificationManager getNotificationManager(Context context) {
        if (null != context) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null == manager) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance with lights, vibration and sound turned off makes the channel
                // silent on API 26 and later.
                NotificationChannel channel = new NotificationChannel("klevinAdCH",
                        "klevinAdCH",
                        NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0L});
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
            return manager;
        } else {
            return null;
        }
    }

    public static class CompatBuilder {

        /**
         * The single wrapped builder: every setter mutates it and returns this for chaining, so
         * settings carry over from one build call to the next.
         */
        private Notification.Builder builder;

        public CompatBuilder(Context context) {
            builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("klevinAdCH");
            }

        }

        /**
         * Uses build() from API 16 and getNotification() below it. If build throws anything,
         * getNotification is tried instead.
         */
        public Notification build() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    return builder.build();
                } else {
                    return builder.getNotification();

                }
            } catch (Throwable throwable) {
                return builder.getNotification();
            }
        }


        public CompatBuilder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public CompatBuilder setContentIntent(PendingIntent pendingIntent) {
            builder.setContentIntent(pendingIntent);
            return this;
        }

        public CompatBuilder setSound(Uri soundUri) {
            builder.setSound(soundUri);
            return this;
        }

        public CompatBuilder setContent(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        public CompatBuilder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public CompatBuilder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /**
         * Ignored below API 16.
         */
        public CompatBuilder setPriority(int priority) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(priority);
            }
            return this;
        }

        /**
         * Ignored below API 24. DownloadNotification calls this and setContentView only from its
         * API 31 branch.
         */
        public CompatBuilder setBigContentView(RemoteViews views) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomBigContentView(views);
            }
            return this;
        }

        public CompatBuilder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public CompatBuilder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public CompatBuilder setContentView(RemoteViews views) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(views);
            }
            return this;
        }
    }
}
