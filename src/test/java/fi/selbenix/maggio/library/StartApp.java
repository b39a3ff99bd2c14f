package fi.selbenix.maggio.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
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
 * target/screen-0.png. Each step (separated by "|") then acts as a user would and prints the screen
 * again: tap, back, type, submit, scroll, pull, link, weblogin, push, notification and wait, as the
 * README lists them.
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

    /** Runs the main looper, its clock with it, and lets background work land, for about ms milliseconds. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        return until(LibraryActivity.class, show(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)), timeoutMs);
    }

    /** Follows started activities until one of the type is in front, or the time is up. */
    public static Activity until(Class<? extends Activity> type, Activity current, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!type.isInstance(current) && System.currentTimeMillis() < end) {
            runFor(100);
            current = front(current);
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
        if (idName(view) != null) {
            sb.append(" #").append(idName(view));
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

    /** The name of the view's id, or null. */
    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null; // ids made in code have no name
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
        List<View> found = new ArrayList<>();
        findAllByText(view, text, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void findAllByText(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (text.equals("#" + idName(view)) || text.contentEquals(String.valueOf(view.getContentDescription())) || (view instanceof TextView
                && (text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(((TextView) view).getHint()))))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findAllByText(group.getChildAt(i), text, found);
            }
        }
    }

    /** The view in the window that shows the text and takes a tap (it or a parent is clickable), else the first in the window. */
    private static View shownByText(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        findAllByText(activity.getWindow().getDecorView(), text, found);
        found.removeIf(view -> !view.getGlobalVisibleRect(new Rect()));
        for (View view : found) {
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isClickable()) return view;
            }
        }
        if (found.isEmpty()) {
            throw new IllegalStateException("no view in the window shows \"" + text + "\"");
        }
        return found.get(0);
    }

    /** The field in the tree that has the focus, or null. */
    private static EditText focusedField(View view) {
        if (view instanceof EditText && view.isFocused()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText focused = focusedField(((ViewGroup) view).getChildAt(i));
            if (focused != null) return focused;
        }
        return null;
    }

    /** A finger's tap at the centre of the view that shows the text, through the window's views. */
    private static void tap(Activity activity, String text) {
        Rect rect = new Rect();
        shownByText(activity, text).getGlobalVisibleRect(rect);
        drag(activity, rect.exactCenterX(), rect.exactCenterY(), rect.exactCenterX(), rect.exactCenterY());
    }

    /** A finger put down at (x, y), moved to (toX, toY) in ten steps, held there (no fling) and lifted. */
    private static void drag(Activity activity, float x, float y, float toX, float toY) {
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 11 && (x != toX || y != toY); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i <= 10 ? 10 : 200));
            decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (toX - x) * Math.min(i, 10) / 10, y + (toY - y) * Math.min(i, 10) / 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        // The display's frames for half a second: scrolling that goes on after the finger (it
        // moves on each frame drawn) comes to rest, and the next touch is a tap again.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * Swipes toward the view that shows the text until it is wholly in the window: up or down in
     * the middle of the window, left or right along the row it is on (a strip of tabs).
     */
    private static void scrollTo(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 20; i++) {
            View view = findByText(decor, text);
            Rect rect = new Rect();
            int[] at = {0, Integer.MAX_VALUE / 2}; // a list makes the views below it as they come
            if (view != null) {
                view.getLocationInWindow(at);
                if (view.getGlobalVisibleRect(rect) && rect.width() == view.getWidth() && rect.height() == view.getHeight()) {
                    return;
                }
            }
            float w = decor.getWidth(), h = decor.getHeight();
            if (view != null && (at[0] < 0 || at[0] + view.getWidth() > w)) {
                float y = Math.max(0, Math.min(h - 1, at[1] + view.getHeight() / 2f));
                drag(activity, at[0] < 0 ? w * 0.2f : w * 0.8f, y, at[0] < 0 ? w * 0.8f : w * 0.2f, y);
            } else {
                drag(activity, w / 2, at[1] < 0 ? h * 0.3f : h * 0.6f, w / 2, at[1] < 0 ? h * 0.6f : h * 0.3f);
            }
            runFor(300);
        }
        throw new IllegalStateException("no scrolling shows \"" + text + "\"");
    }

    /** The activities started, oldest first. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * Starts the intent's activity. An intent that clears the task first ends (pause, stop,
     * destroy) the activities started before it, as Android does.
     */
    private static Activity show(Intent intent) {
        List<ActivityController<? extends Activity>> ended = new ArrayList<>();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            ended.addAll(started);
            started.clear();
            ended.forEach(controller -> controller.pause().stop().destroy());
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            started.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return started.get(started.size() - 1).get();
    }

    /** The activity now in front: the last one started, else the newest that has not finished. */
    private static Activity front(Activity current) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            return show(next);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
            if (controller.get().isFinishing()) {
                started.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        return started.isEmpty() || started.contains(current) ? current : started.get(started.size() - 1).get();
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
                // The field gets the focus and is emptied; each key then goes to the field that has
                // the focus, as a keyboard's do (a crossword's box moves it on to the next).
                String[] parts = arg.split("=", 2);
                List<View> found = new ArrayList<>();
                findAllByText(activity.getWindow().getDecorView(), parts[0], found);
                EditText field = (EditText) found.stream().filter(view -> view instanceof EditText && view.getGlobalVisibleRect(new Rect()))
                        .findFirst().orElseThrow(() -> new IllegalStateException("no field in the window shows \"" + parts[0] + "\""));
                field.requestFocus();
                field.setText("");
                for (char key : parts[1].toCharArray()) {
                    EditText focused = focusedField(activity.getWindow().getDecorView());
                    (focused != null ? focused : field).getText().append(key);
                }
                break;
            }
            case "submit": {
                EditText field = (EditText) findByText(activity.getWindow().getDecorView(), arg);
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "pull": {
                Rect rect = new Rect();
                shownByText(activity, arg).getGlobalVisibleRect(rect);
                drag(activity, rect.exactCenterX(), rect.top, rect.exactCenterX(), rect.top + activity.getWindow().getDecorView().getHeight() / 2f);
                break;
            }
            case "scroll":
                scrollTo(activity, arg);
                break;
            case "notification": {
                List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                shown.stream().max(Comparator.comparingLong(notification -> notification.when))
                        .orElseThrow(() -> new IllegalStateException("no notification")).contentIntent.send();
                break;
            }
            case "link":
                show(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setClass(activity, LaunchActivity.class));
                break;
            case "weblogin": {
                String[] credentials = arg.split(":", 2);
                show(new Intent(Intent.ACTION_VIEW, Uri.parse(webLogin(credentials[0], credentials.length > 1 ? credentials[1] : ""))).setClass(activity, LaunchActivity.class));
                break;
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
        // Follows what the step started (a link's LaunchActivity starts the library in turn).
        Activity current = started.get(started.size() - 1).get(), shown;
        do {
            runFor(500);
            shown = current;
            current = front(current);
        } while (current != shown);
        return current;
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
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/login").openConnection();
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
