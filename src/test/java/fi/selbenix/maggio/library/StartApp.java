package fi.selbenix.maggio.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import standin.StandInServer;

/**
 * The start command: runs the app under Robolectric against the stand-in server, as a user would.
 * <pre>
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="tap:Settings|back"
 * </pre>
 * It boots the manifest's Application, launches LaunchActivity, runs the main looper until
 * LibraryActivity shows, prints the screen (the view tree with its texts) and writes
 * target/screen-0.png. Each step (separated by "|") then acts and prints the screen again:
 * tap:TEXT taps the view that shows TEXT; back presses back; type:TEXT=VALUE types VALUE into the
 * field that shows or hints TEXT; link:URL delivers a VIEW intent; weblogin:USER:PASSWORD signs in
 * on the stand-in server's web login page and delivers the login link it redirects to;
 * push:key=value,key=value delivers a push; wait:MS runs the looper for MS milliseconds.
 * With -Dlog=true it also prints the app's log and, at the end, the requests the stand-in
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        server = StandInServer.createDefault();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        if (Boolean.getBoolean("log")) {
            for (StandInServer.Recorded request : server.requests()) {
                System.out.println("stand-in: " + request.method + " " + request.path + (request.query != null ? "?" + request.query : ""));
            }
        }
        server.stop();
    }

    /** Runs the main looper and lets background work land, for about ms milliseconds. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app and follows started activities until LibraryActivity is resumed. */
    public static Activity launch(long timeoutMs) {
        // As Android does at process start, the manifest's Firebase provider sets up FirebaseApp
        // from the resource values (Robolectric creates no content providers by itself).
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "fi.selbenix.maggio.library.standalone.firebaseinitprovider");
        // So does androidx.startup's provider: it attaches ProcessLifecycleOwner, whose foreground
        // and background events the app follows (push registration, entitlements, sessions).
        Robolectric.setupContentProvider(InitializationProvider.class, "fi.selbenix.maggio.library.standalone.androidx-startup");
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Activity current = launch.get();
        long end = System.currentTimeMillis() + timeoutMs;
        while (!(current instanceof LibraryActivity) && System.currentTimeMillis() < end) {
            runFor(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(LibraryActivity.class.getName())) {
                current = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
            }
        }
        runFor(500);
        return current;
    }

    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), 1, sb);
        return sb.toString();
    }

    private static void dump(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // ids made in code have no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        }
        sb.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, sb);
            }
        }
    }

    public static File png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    public static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (text.contentEquals(tv.getText()) || (tv.getHint() != null && text.contentEquals(tv.getHint()))
                    || text.contentEquals(String.valueOf(view.getContentDescription()))) {
                return view;
            }
        } else if (text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The clickable view that shows the text, or the text's nearest clickable parent. */
    private static void tap(Activity activity, String text) {
        View view = findByText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("no view shows \"" + text + "\"");
        }
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.isClickable() ? target : view).performClick();
    }

    /** The activity now in front: the last one started, else the same. */
    private static Activity front(Activity current) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return current;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            return current;
        }
    }

    public static Activity step(Activity activity, String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                tap(activity, arg);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "type": {
                String[] parts = arg.split("=", 2);
                View field = findByText(activity.getWindow().getDecorView(), parts[0]);
                ((EditText) field).setText(parts[1]);
                break;
            }
            case "link": {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
                intent.setClass(activity, LaunchActivity.class);
                return launchWith(intent);
            }
            case "weblogin": {
                String[] credentials = arg.split(":", 2);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLogin(credentials[0], credentials.length > 1 ? credentials[1] : "")));
                intent.setClass(activity, LaunchActivity.class);
                return launchWith(intent);
            }
            case "push": {
                Bundle data = new Bundle();
                for (String pair : arg.split(",")) {
                    String[] kv = pair.split("=", 2);
                    data.putString(kv[0], kv.length > 1 ? kv[1] : "");
                }
                Push.deliver(data);
                break;
            }
            case "wait":
                runFor(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        runFor(500);
        return front(activity);
    }

    private static Activity launchWith(Intent intent) {
        Activity current = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        runFor(500);
        return front(current);
    }

    /** Delivers a push as Firebase does: the messaging service gets a RemoteMessage of the message's bundle. */
    public static final class Push {
        public static void deliver(Bundle data) {
            Bundle message = new Bundle(data);
            message.putString("google.message_id", "0:" + System.currentTimeMillis());
            message.putString("from", "standin");
            message.putLong("google.sent_time", System.currentTimeMillis());
            Robolectric.setupService(RichiePushFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        }
    }

    /** Signs in on the stand-in's web login page as a browser would; returns the link it redirects to. */
    public static String webLogin(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + Uri.encode(username) + "&password=" + Uri.encode(password)).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null) {
            throw new IllegalStateException("web login refused: HTTP " + status);
        }
        return location;
    }

    @Test
    public void run() throws Exception {
        Activity activity = launch(60_000);
        System.out.println(screen(activity));
        System.out.println("screenshot: " + png(activity, "screen-0"));
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            activity = step(activity, step);
            n++;
            System.out.println("== after " + step);
            System.out.println(screen(activity));
            System.out.println("screenshot: " + png(activity, "screen-" + n));
        }
    }
}
