/*
 * Stateless static helpers; each call asks the platform anew and returns its answer or a fallback,
 * such as the main looper, a null display or a zero flag, while a missing own package is rethrown
 * unchecked.
 */
package fi.selbenix.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.core.app.NotificationManagerCompat;

/**
 * Platform calls whose form changed between Android versions, each behind one call.
 */
public final class AndroidVersionUtils {

    private AndroidVersionUtils() {
    }

    /**
     * The app's default preferences file ("<package>_preferences"), the one that the deprecated
     * PreferenceManager.getDefaultSharedPreferences opens.
     */
    public static SharedPreferences legacyPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A handler on the calling thread's looper, or on the main looper when the thread has none.
     */
    public static Handler currentLooperHandler() {
        Looper looper = Looper.myLooper();
        // The fallback lets a thread without a looper still get a handler, whose work then runs on
        // the main thread.
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static Handler mainLooperHandler() {
        // A new Handler on each call; posted callbacks can be removed only through the instance
        // they were posted to.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The default display, or null when there is no display service.
     */
    public static Display display(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
    }

    public static PackageInfo packageInfo(Context context) {
        try {
            // From API 33 the int-flag overload is deprecated; PackageInfoFlags.of(0) asks for the
            // same default info.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            }
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is of the app's own package, so the checked exception is rethrown
            // unchecked instead of every caller catching it.
            throw new IllegalStateException(e);
        }
    }

    public static ApplicationInfo applicationInfo(Context context) {
        return context.getApplicationInfo();
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True when the active network reaches the internet.
     */
    public static boolean isInternetConnectionAvailable(ConnectivityManager connectivityManager) {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // NET_CAPABILITY_INTERNET means the network is meant to reach the internet, not that
        // access was validated; capabilities may be null when the network went away after
        // getActiveNetwork.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * FLAG_IMMUTABLE for PendingIntents where the platform has it (API 23+), else no flag.
     */
    public static int immutableFlag() {
        // 0 leaves other flags unchanged when ORed in, e.g. FLAG_UPDATE_CURRENT | immutableFlag().
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
