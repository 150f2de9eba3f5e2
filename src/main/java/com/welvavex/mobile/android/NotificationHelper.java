/*
 * Builds notifications for the app's fixed set of channels through one shared instance. The first
 * getInstance call wraps the given context and, on Android 8.0 or later, registers two channel
 * groups and the channels during construction. getNetificationBuilder then maps a channel ID to a
 * builder preset for that channel and adds the common accent color and small icon. The IDs in
 * Channel are the keys shared by registration and builder lookup, so a new channel needs both a
 * registration and a switch case.
 */
package com.welvavex.mobile.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welvavex.mobile.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton class to manage notification channels (for Android 8.0 or greater).
 *
 */
public class NotificationHelper extends ContextWrapper {

    /**
     * Public group names.
     */
    public static class Group {
        /** Trip notifications. */
        public static final String TRIPS = "trips";

        /** Map pack notifications. */
        public static final String MAP_PACKS = "map_packs";
    }

    /**
     * Channel IDs used for notifications.
     */
    public static class Channel {
        /**
         * The platform stores these IDs once a channel is created. Renaming one leaves the old
         * channel on installed devices and creates a new one.
         */
        public static final String TRIP_RECORDINGS = "trip_recordings";
        public static final String TRIP_SYNC_ERRORS = "trip_sync_errors";
        public static final String TRIP_DOWNLOADS = "trip_downloads";
        public static final String MAP_PACK_DOWNLOADS = "map_pack_downloads";
        public static final String MAP_PACK_SYNC = "map_pack_sync";
        public static final String MAP_PACK_ERRORS = "map_pack_errors";
        public static final String PURCHASES = "purchases";
        public static final String MESSAGES = "messages";
        public static final String TEAM_TRACKING = "team_tracking";
        /**
         * Registered only when the server URL contains "vdev"; on other servers it is deleted at
         * startup.
         */
        public static final String DEV_LOGS = "dev_logs"; // development logging only
    }

    /**
     * Holds the context passed to the first getInstance call for the life of the process; contexts
     * passed in later calls are ignored.
     */
    private static NotificationHelper instance;
    /**
     * Obtained once in the constructor and used for all group and channel registration.
     */
    private NotificationManager manager;

    /**
     * Get the instance of the helper class.
     * @param context A context.
     * @return The single instance of the helper.
     */
    public static NotificationHelper getInstance(Context context) {
        // Construction and channel registration happen on the first call only.
        if (instance == null) {
            instance = new NotificationHelper(context);
            Log.i("NH", "Created a new NotificationHelper instance.");
        }

        return instance;
    }

    private NotificationHelper(Context context) {
        super(context);
        // Stops a second construction so the static instance stays the single one.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of NotificationHelper.");
        }

        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels and groups exist only from API 26. On older versions the channel IDs given to
        // the builders are ignored, and per-builder priority and defaults apply instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createGroupsAndChannels();
        }
    }

    /**
     * Create the groups and channels for notifications.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createGroupsAndChannels() {
        // The group IDs here are literals that must equal Group.TRIPS and Group.MAP_PACKS, since
        // channels join groups through those constants.
        List<NotificationChannelGroup> groups = new ArrayList<>();
        groups.add(new NotificationChannelGroup("trips", "Trips"));
        groups.add(new NotificationChannelGroup("map_packs", "MapPacks"));
        manager.createNotificationChannelGroups(groups);

        // Channels are collected and registered in one call. Importance sets how intrusive each
        // channel's notifications are, from LOW with no sound to HIGH with sound and possible
        // heads-up display.
        List<NotificationChannel> channels = new ArrayList<>();

        // Channel: Track Recording
        NotificationChannel channel = new NotificationChannel(Channel.TRIP_RECORDINGS,
                "Track Recording", NotificationManager.IMPORTANCE_LOW);
        channel.setGroup(Group.TRIPS); // Set the group id.
        channel.setShowBadge(false); // Don't show the app icon badge.
        channels.add(channel);

        // Channel: Trip Sync Errors
        channel = new NotificationChannel(Channel.TRIP_SYNC_ERRORS,
                "Trip Sync Errors", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setGroup(Group.TRIPS);
        channels.add(channel);

        // Channel: Pro Trip Downloads
        channel = new NotificationChannel(Channel.TRIP_DOWNLOADS,
                "Pro Trip Downloads", NotificationManager.IMPORTANCE_HIGH);
        channel.setGroup(Group.TRIPS);
        channels.add(channel);

        // Channel: Custom Downloads
        channel = new NotificationChannel(Channel.MAP_PACK_DOWNLOADS,
            "Custom Downloads", NotificationManager.IMPORTANCE_LOW);
        channel.setGroup(Group.MAP_PACKS);
        channel.setShowBadge(false);
        channels.add(channel);

        // Channel: Sync Progress
        channel = new NotificationChannel(Channel.MAP_PACK_SYNC,
                "Sync Progress", NotificationManager.IMPORTANCE_LOW);
        channel.setGroup(Group.MAP_PACKS);
        channel.setShowBadge(false);
        channels.add(channel);

        // Channel: Sync Errors
        channel = new NotificationChannel(Channel.MAP_PACK_ERRORS,
                "Sync Errors", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setGroup(Group.MAP_PACKS);
        channels.add(channel);

        // Channel: Purchases
        channel = new NotificationChannel(Channel.PURCHASES,
            "Purchases", NotificationManager.IMPORTANCE_HIGH);
        // Purchases, messages and team tracking get no group, so they appear outside the two
        // groups in system settings.
        channels.add(channel);

        // Channel: Messages
        channel = new NotificationChannel(Channel.MESSAGES,
                "Messages", NotificationManager.IMPORTANCE_HIGH);
        channels.add(channel);

        // Channel: Team Tracking Notification
        channel = new NotificationChannel(Channel.TEAM_TRACKING,
                "Team Tracking", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channels.add(channel);

        // Re-registering an existing ID is allowed and keeps the user's settings, so changing an
        // importance here does not alter channels already on a device.
        manager.createNotificationChannels(channels);

        // Channel: Development Logs
        if (!ConfigurationManager.serverUrl.get().contains("vdev")) {
            // This removes a dev channel left over from a run against a dev server.
            manager.deleteNotificationChannel(Channel.DEV_LOGS);
        } else {
            channel = new NotificationChannel(Channel.DEV_LOGS,
                    "Developer Logs", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Picks a preset builder by channel ID; for example, MAP_PACK_SYNC yields an ongoing
     * notification with no timestamp and an indeterminate progress bar, which is then given a
     * color and icon. An ID not in Channel leaves n null, so the method returns null and callers
     * must check. A null ID makes the string switch throw NullPointerException.
     */
    public NotificationCompat.Builder getNetificationBuilder(String channelId) {
        NotificationCompat.Builder n = null;

        switch (channelId) {
            case Channel.TRIP_RECORDINGS:
                n = getNotificationBuilderTripRecordings();
                break;
            case Channel.TRIP_SYNC_ERRORS:
                n = getNotificationBuilderTripSyncErrors();
                break;
            case Channel.TRIP_DOWNLOADS:
                n = getNotificationBuilderTripDownloads();
                break;
            case Channel.MAP_PACK_DOWNLOADS:
                n = getNotificationBuilderMapPackDownloads();
                break;
            case Channel.MAP_PACK_SYNC:
                n = getNotificationBuilderMapPackSync();
                break;
            case Channel.MAP_PACK_ERRORS:
                n = getNotificationBuilderMapPackErrors();
                break;
            case Channel.PURCHASES:
                n = getNotificationBuilderPurchases();
                break;
            case Channel.MESSAGES:
                n = getNotificationBuilderMessages();
                break;
            case Channel.TEAM_TRACKING:
                n = getNotificationBuilderTeamTracking();
                break;
            case Channel.DEV_LOGS:
                n = getNotificationBuilderDevLogs();
                break;
        }

        // Applied here so every channel shares the same accent color and status-bar icon.
        if (n != null) {
            n.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_stat_name);
        }

        return n;
    }

    //region Notification Builder - Specific Channel
    private NotificationCompat.Builder getNotificationBuilderTripRecordings() {
        // Ongoing notifications cannot be swiped away, so the recording notification stays until
        // the code cancels it.
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
                Channel.TRIP_RECORDINGS);

        // Keep the notification ongoing.
        n.setOngoing(true);

        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderTripSyncErrors() {
        return new NotificationCompat.Builder(getApplicationContext(),
             Channel.TRIP_SYNC_ERRORS);
    }

    private NotificationCompat.Builder getNotificationBuilderTripDownloads() {
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
             Channel.TRIP_DOWNLOADS);

        // Before 8.0 there is no channel importance, so default sound, vibration and lights plus
        // high priority stand in for IMPORTANCE_HIGH.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Use all default effects and high priority before Android 8.0.
            n.setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderMapPackDownloads() {
        // setProgress(0, 0, true) shows a bar with no max or value, so callers that know the
        // progress must set their own max and value.
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
                Channel.MAP_PACK_DOWNLOADS);

        // Keep the notification ongoing.
        n.setOngoing(true);

        // Add an indeterminate progress bar.
        n.setProgress(0, 0, true);

        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderMapPackSync() {
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
                Channel.MAP_PACK_SYNC);

        // Keep the notification ongoing.
        n.setOngoing(true);

        // Hide the timestamp.
        n.setShowWhen(false);

        // Add an indeterminate progress bar.
        n.setProgress(0, 0, true);


        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderMapPackErrors() {
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
             Channel.MAP_PACK_ERRORS);

        // Automatically dismiss the notification when it is touched.
        n.setAutoCancel(true);

        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderPurchases() {
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
            Channel.PURCHASES);
        // Auto-cancel removes the purchase notification once the user taps it.
        n.setAutoCancel(true);

        // This is the same pre-8.0 fallback as trip downloads, matching this channel's
        // IMPORTANCE_HIGH.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Use all default effects and high priority before Android 8.0.
            n.setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderMessages() {
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
                Channel.MESSAGES);
        n.setAutoCancel(true);

        // This is the same pre-8.0 fallback as purchases.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Use all default effects and high priority before Android 8.0.
            n.setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderTeamTracking() {
        // Ongoing with no timestamp, like map pack sync, but without a progress bar.
        NotificationCompat.Builder n = new NotificationCompat.Builder(getApplicationContext(),
                Channel.TEAM_TRACKING);
        n.setOngoing(true);

        // Hide the timestamp.
        n.setShowWhen(false);

        return n;
    }

    private NotificationCompat.Builder getNotificationBuilderDevLogs() {
        // On API 26 and later, posting here reaches the user only when the dev channel was
        // registered, that is, on a "vdev" server.
        return new NotificationCompat.Builder(getApplicationContext(),
                Channel.DEV_LOGS);
    }
    //endregion
}
