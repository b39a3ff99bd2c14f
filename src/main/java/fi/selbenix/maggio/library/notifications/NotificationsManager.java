/*
 * Routes incoming push messages, whether a RemoteMessage or a Bundle, through an AppStateExecutor
 * and turns them into a string map for a PushNotificationDataHandler from the config provider that
 * Provider supplies. The RemoteMessage path first shows the notification body as a toast on the
 * main thread when a push configuration exists. It also handles the POST_NOTIFICATIONS permission:
 * setupNotificationPermissionRequest must run on the activity first, so that its launcher can be
 * passed to requestNotificationPermissionIfNeeded. Any permission result then queues a
 * registration refresh through PushNotificationRegisterer.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.common.Log;
import fi.selbenix.common.notifications.PushNotificationDataHandler;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppStateExecutor;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.util.ForegroundToastPoster;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationsManager {
    private final Context context;
    /**
     * Legacy shared preferences, read here only to check whether a push instance token was stored.
     */
    private final SharedPreferences preferences;
    private final AppStateExecutor appStateExecutor;
    private final PushNotificationRegisterer registerer;

    // Entry points invoked by the synthetic lambda classes
    public static void $r8$lambda$15xO4_C3prFy_2RI0ik9lDgjKas(RemoteMessage message, NotificationsManager manager) {
        handleRemoteMessage(message, manager);
    }

    public static void $r8$lambda$424lA8BCrgaDT6mVCKD1JfVbsAk(RemoteMessage.Notification notification) {
        showToast(notification);
    }

    public static void $r8$lambda$J7BFpLNRyb15FzAjT_s5XMzn5Go(Bundle bundle, NotificationsManager manager) {
        handleBundleMessage(bundle, manager);
    }

    public static void $r8$lambda$dZyFrFluWhkaAPf9AgEIQ7aHQ3s(NotificationsManager manager, Boolean granted) {
        handlePermissionResult(manager, granted);
    }

    public static void $r8$lambda$jEhUSA6HggvyCrU_eDjWYgfBLuU(NotificationsManager manager) {
        refreshRegistration(manager);
    }

    public NotificationsManager(Context context, UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.context = context;
        SharedPreferences prefs = AndroidVersionUtils.legacyPreferences(context);
        this.preferences = prefs;
        this.registerer = new PushNotificationRegisterer(context, userProfile);
        this.appStateExecutor = new AppStateExecutor();
    }

    private IPushNotificationConfigProvider getPushNotificationConfigProvider() {
        return (IPushNotificationConfigProvider)Provider.INSTANCE.getPushNotificationConfigProvider().get();
    }

    /**
     * A new handler is built from the current config provider for each message; if no provider is
     * available, the null check throws instead of dropping the message.
     */
    private void handleNotification(Map<String, String> map) {
        IPushNotificationConfigProvider provider = this.getPushNotificationConfigProvider();
        PushNotificationDataHandler handler = provider != null ? provider.createPushNotificationDataHandler(this.context) : null;
        Intrinsics.checkNotNull(handler);
        handler.handleNotification(map, R.string.default_notification_channel_id, R.drawable.issue_download_notification_small_icon, LaunchActivity.class, 0);
    }

    private void processData(Map<String, String> map) {
        String token;
        if(map == null) {
            Log.warn("Wrong data in FCM message");
        }
        else {
            token = this.preferences.getString("push_instance_token", null);
            String taskId = map.get("task_id");
            // A missing token or task id is only logged, and the map is still handed to the
            // handler in both cases; a null map is the only input that stops processing.
            if(token == null) {
                Log.warn("No token stored available.");
            }
            if(taskId == null) {
                Log.warn("Notification id is missing from  message");
            }
            this.handleNotification(map);
        }
    }

    private static void handleBundleMessage(Bundle data, NotificationsManager this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if(data != null) {
            // The map always holds task_id, then one entry for each key the provider lists, read
            // with getString, so absent keys map to null. Example: a bundle with task_id 7 and
            // provider keys [a, b] where only a is set yields task_id=7, a=its value and b=null;
            // without a provider only task_id is kept.
            Map<String, String> map = new ArrayMap<>();
            map.put("task_id", data.getString("task_id"));
            IPushNotificationConfigProvider pushNotificationConfigProvider = this$0.getPushNotificationConfigProvider();
            if(pushNotificationConfigProvider != null) {
                List<String> pushNotificationDataKeys = pushNotificationConfigProvider.getPushNotificationDataKeys();
                if(pushNotificationDataKeys != null) {
                    for(String key : pushNotificationDataKeys) {
                        map.put(key, data.getString(key));
                    }

                }
            }

            this$0.processData(map);
        }
    }

    private static void handleRemoteMessage(RemoteMessage message, NotificationsManager this$0) {
        Intrinsics.checkNotNullParameter(message, "$message");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Log.info("Received push notification: " + message);
        // The toast step runs before the data map is handled.
        this$0.processNotification(message.getNotification());
        this$0.processData(message.getData());
    }

    private void processNotification(RemoteMessage.Notification notification) {
        IPushNotificationConfigProvider provider = this.getPushNotificationConfigProvider();
        PushNotificationsConfiguration config = provider != null ? provider.getPushNotificationConfig() : null;
        // The configuration is only checked for presence; a message without a notification part,
        // or with no provider or config, shows no toast.
        if(notification != null && config != null) {
            this.showNotificationToast(notification);
        }
    }

    private static void handlePermissionResult(NotificationsManager this$0, Boolean granted) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        // The granted flag is ignored: the registration refresh is queued whether or not
        // permission was given.
        this$0.updateRegistration();
    }

    public final boolean checkNotificationFromBundle(Bundle data) {
        // True only for a non-null bundle that holds a string under task_id.
        return (data!=null?data.getString("task_id"):null) != null;
    }

    public final void processMessage(Bundle data) {
        // Selector 3 reaches the Bundle branch of the runnable; a null bundle is accepted here and
        // dropped later in handleBundleMessage.
        this.appStateExecutor.execute(new NotificationsManager$$ExternalSyntheticLambda0(data, 3, this));
    }

    public final void processMessage(RemoteMessage message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.appStateExecutor.execute(new NotificationsManager$$ExternalSyntheticLambda0(message, 0, this));
    }

    public final void requestNotificationPermissionIfNeeded(Context context, ActivityResultLauncher launcher) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(launcher, "launcher");
        // Only on API 33 and later, and only while notifications are disabled for the app; older
        // versions have no runtime notification permission to request.
        if(Build.VERSION.SDK_INT >= 33 && !AndroidVersionUtils.areNotificationsEnabled(context)) {
            launcher.launch("android.permission.POST_NOTIFICATIONS");
        }

    }

    public final ActivityResultLauncher setupNotificationPermissionRequest(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // AndroidX requires this registration before the activity is started, so call it while the
        // activity is being created; the callback passes the result to handlePermissionResult.
        ActivityResultLauncher launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> handlePermissionResult(this, granted));
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResult(...)");
        return launcher;
    }

    private static final void showToast(RemoteMessage.Notification notification) {
        Intrinsics.checkNotNullParameter(notification, "$notification");
        String body = notification.getBody();
        // Nothing is shown when the body is null or no toast poster is provided.
        if(body != null) {
            ForegroundToastPoster poster = (ForegroundToastPoster)Provider.INSTANCE.getToastPoster().get();
            if(poster != null) {
                poster.post(body, 1);
            }
        }

    }

    /**
     * Posting to the main looper puts the toast on the UI thread, whichever thread ran the message
     * handling.
     */
    private void showNotificationToast(RemoteMessage.Notification notification) {
        (new Handler(Looper.getMainLooper())).post(() -> showToast(notification));
    }

    private static final void refreshRegistration(NotificationsManager this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Runs as a task queued on the executor by updateRegistration, which the permission
        // callback also uses.
        this$0.registerer.updateRegistrationIfNeeded();
    }

    public final void updateRegistration() {
        this.appStateExecutor.execute(() -> refreshRegistration(this));
    }
}
