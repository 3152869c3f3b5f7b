/*
 * Creates three notification channels and posts a notification for an incoming data payload. A
 * notification is posted only when notifications are allowed, a login token is stored and the
 * payload's owner equals the "accountType:id" key that owner builds from the stored user. The
 * route must match one of two page patterns, and the channel must be one of the three ids that
 * channels creates. Because show looks up the existing channel, channels must run first. Tapping
 * the notification reopens MainActivity with the route and owner as extras.
 */
package com.dorlavan.buyer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Set;

import org.json.JSONObject;

final class BuyerNotifications {
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String[][] channels = {
                {"support", "客服消息"},
                {"notice", "平台公告"},
                {"notification", "业务通知"}
        };
        for (String[] channel : channels) {
            NotificationChannel item = new NotificationChannel(channel[0], channel[1], NotificationManager.IMPORTANCE_HIGH);
            item.setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            item.enableVibration(true);
            manager.createNotificationChannel(item);
        }
    }

    static boolean enabled(Context context) {
        // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so on those versions
        // only the app-level notifications switch is checked.
        return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static String owner(SecureStore store) {
        // Missing or unparseable user JSON, or JSON without an id, yields an empty string. For
        // example, {"id":7} gives "BUYER:7".
        try {
            JSONObject user = new JSONObject(store.get("page:pet_procurement_user"));
            return user.optString("accountType", "BUYER") + ":" + user.getString("id");
        } catch (Exception ignore) {
            return "";
        }
    }

    static boolean show(Context context, SecureStore store, JSONObject data) throws Exception {
        if (!enabled(context) || store.get("page:caigoupingtai_buyer_access_token").isEmpty() || !owner(store).equals(data.optString("owner"))) return false;
        // getString throws JSONException when route, channel or key is absent, and the exception
        // goes to the caller instead of show returning false.
        String route = data.getString("route");
        String channel = data.getString("channel");
        String key = data.getString("key");
        if (!validRoute(route) || !Set.of("support", "notice", "notification").contains(channel)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel current = manager.getNotificationChannel(channel);
        if (current.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // The data URI embeds the encoded key, so intents for different keys stay distinct. With
        // request code 0 and FLAG_UPDATE_CURRENT, a second notification for the same key replaces
        // the extras of the earlier PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                .setData(Uri.parse("dorlavan://notification/" + Uri.encode(key)))
                .putExtra("notificationRoute", route)
                .putExtra("notificationOwner", data.getString("owner"))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.optString("title", "新消息"))
                .setContentText(data.optString("body", "您收到一条新消息"))
                .setStyle(new Notification.BigTextStyle().bigText(data.optString("body")))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOnlyAlertOnce(false)
                .setCategory(channel.equals("support") ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_STATUS)
                .build();
        // The key is the tag and 0 is the id, so a payload with an already shown key replaces that
        // notification instead of adding a new one.
        manager.notify(key, 0, notification);
        return true;
    }

    static void clear(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /**
     * Accepts, for example, /pages/support-chat/index?id=42 or
     * /pages/messages/index?type=notice&messageId=5. matches() needs the whole string to match, so
     * any extra query parameter fails.
     */
    static boolean validRoute(String route) {
        return route.matches("/pages/support-chat/index\\?id=[0-9]+")
                || route.matches("/pages/messages/index\\?type=(notice|notification)&messageId=[0-9]+");
    }
}
