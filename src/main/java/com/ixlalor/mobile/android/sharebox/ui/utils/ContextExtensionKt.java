/*
 * Static helpers that take a Context. Two network checks share activeNetwork, which reads the
 * currently active network, and two permission helpers check a permission or act on the result of
 * a request. The class has no fields, so no state is kept between calls.
 */
package com.ixlalor.mobile.android.sharebox.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.jetbrains.anko.design.DesignSnackbarKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Context helpers: network state and run-time permissions.
 */
public final class ContextExtensionKt {

    private ContextExtensionKt() {
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No active network, or one that is not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connected mobile-data network returns false; only a connected Wi-Fi network counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives null when the connectivity service is not available, and both callers treat that
        // as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs onGranted when the permission was granted; otherwise tells the user it was refused and
     * offers the app's system settings, where it can be granted.
     */
    public static void handlePermissionRequestResult(final AppCompatActivity activity, int[] grantResults, String permission,
            @StringRes int refusedMsg, @StringRes int settingsAction, Function0<Unit> onGranted) {
        // Only the first grant result is read, so the helper suits a request for a single
        // permission. An empty array, as when the request is cancelled, counts as refused.
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            onGranted.invoke();
            return;
        }
        // The snackbar is attached to the activity's content root and shows the refusedMsg text
        // with a settingsAction button.
        DesignSnackbarKt.longSnackbar(activity.findViewById(android.R.id.content), refusedMsg, settingsAction,
                new Function1<View, Unit>() {
                    @Override
                    public Unit invoke(View view) {
                        // The action opens this app's details page in the system settings,
                        // addressed by a package: URI built from the package name.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                        // The callback is a Kotlin function type, so it must return Unit.
                        return Unit.INSTANCE;
                    }
                });
    }
}
