/*
 * Tracks the remote-playback route that the user selects through the media router and sends photos
 * to it. Screens register listeners with enableCast and remove them with disableCast. The router
 * callback stays registered only while at least one listener is present. Selecting a matching
 * route stores it as the device and tells each listener that casting is ready. Unselecting that
 * route clears the device, cancels the notification and tells each listener that casting stopped.
 * castPhoto needs a device and does nothing without one.
 */
package com.ixlalor.mobile.android.sharebox.cast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Casts photos to the remote playback device the user picked with the route button. The screens
 * that cast register a listener while they are started; a notification leads back to the screen
 * whose photo is shown.
 */
public class GoogleCastManager {

    private static final String CHANNEL_ID = "cast";
    /**
     * One fixed id is used for both notify and cancel, so each cast photo replaces the previous
     * notification and unselecting the route removes it.
     */
    private static final int NOTIFICATION_ID = 42;

    public enum PlaybackStatus {
        PLAYING, PAUSED, IDLE
    }

    public interface GoogleCastListener {
        void onGoogleCastReady();

        void onGoogleCastConnectionLost();

        void onGoogleCastConnectionRecovered();

        void onGoogleCastVideoPlaybackHasChanged(PlaybackStatus status);

        void onGoogleCastVideoPlaybackProgressHasChanged(long current, long total);

        void onGoogleCastStopped();
    }

    private final Context context;
    private final MediaRouter mediaRouter;
    /**
     * Only routes that accept remote-playback control requests match. The same selector filters
     * the router callback and is what getMediaRouteSelector returns.
     */
    private final MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
    private final List<GoogleCastListener> listeners = new ArrayList<GoogleCastListener>();
    /**
     * The selected route, or null while none is selected; isReadyToCast and castPhoto test exactly
     * this.
     */
    private MediaRouter.RouteInfo device;

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // A selected route that cannot take remote-playback requests is ignored, and the
            // current device stays as it was.
            if ( route.matchesSelector(mediaRouteSelector) ) {
                device = route;
                // The loop runs over a copy, so a listener may call enableCast or disableCast from
                // its callback without breaking the iteration.
                for ( final GoogleCastListener listener : new ArrayList<GoogleCastListener>(listeners) ) {
                    listener.onGoogleCastReady();
                }
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // An identity check: unselecting any route other than the stored device changes
            // nothing.
            if ( route == device ) {
                device = null;
                notificationManager().cancel(NOTIFICATION_ID);
                for ( final GoogleCastListener listener : new ArrayList<GoogleCastListener>(listeners) ) {
                    listener.onGoogleCastStopped();
                }
            }
        }
    };

    public GoogleCastManager(Context context) {
        this.context = context;
        this.mediaRouter = MediaRouter.getInstance(context);
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mediaRouteSelector;
    }

    public void enableCast(GoogleCastListener listener) {
        // The callback is added when the first listener arrives, and later listeners share it. A
        // listener that is already present is not added twice.
        if ( listeners.isEmpty() ) {
            mediaRouter.addCallback(mediaRouteSelector, routerCallback);
        }
        if ( !listeners.contains(listener) ) {
            listeners.add(listener);
        }
    }

    public void disableCast(GoogleCastListener listener) {
        listeners.remove(listener);
        // The callback is removed once the last listener leaves, so the router stops reporting
        // route changes while no screen is casting.
        if ( listeners.isEmpty() ) {
            mediaRouter.removeCallback(routerCallback);
        }
    }

    public boolean isReadyToCast() {
        return device != null;
    }

    /**
     * Shows the item's preview on the device; the notification opens contentIntent.
     */
    public void castPhoto(Item item, PendingIntent contentIntent) {
        if ( device == null ) {
            return;
        }
        final Intent play = new Intent(MediaControlIntent.ACTION_PLAY);
        play.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        // The play request carries the item's preview URL and its MIME type.
        play.setDataAndType(Uri.parse(item.preview), item.mimeType);
        device.sendControlRequest(play);

        final NotificationManager manager = notificationManager();
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not duplicate it, so this can run on every cast.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, device.getName(),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is ongoing, so the user cannot swipe it away. It stays until the route
        // is unselected, and tapping it opens the caller's contentIntent.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(device.getName())
                .setContentText(item.name).setContentIntent(contentIntent).setOngoing(true).build());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
