/*
 * Runs the app in a Robolectric process and acts on it as a user would, both for its own run test
 * and for other tests that call its public helpers. launch sets up the content providers and
 * starts LaunchActivity through show, which records each ActivityController in the started list.
 * front then turns intents the app has started into new controllers, notes the ones meant for
 * other apps, and retires finished activities. Each step goes through act, which performs a verb
 * on views found by text, id or description, then runs the looper until the front activity stops
 * changing. runFor is the one clock driver that also sleeps in real time, so work off the main
 * thread can land.
 */
package fi.selbenix.maggio.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import fi.selbenix.common.utils.AndroidVersionUtils;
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
 * again: tap, back, type, submit, scroll, pull, link, weblogin, push, notification, wait, page,
 * pagelink and pagesignin, as the README lists them; an intent for another app is printed too.
 * With -Dlog=true it also prints the app's log and, at the end, the requests the stand-in
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Static so that the class-level hooks and the run test share one server; other test classes
     * start their own.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Boolean.getBoolean reads the system property "log", so -Dlog=true sends the app's log to
        // standard output.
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
                // Prints the method and path of each recorded request, with "?" and the query only
                // when a query was sent.
                System.out.println("stand-in: " + request.method + " " + request.path + (request.query != null ? "?" + request.query : ""));
            }
        }
        server.stop();
    }

    /** Runs the main looper, its clock with it, and lets background work land, for about ms milliseconds. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each round moves the looper's clock on by 20 ms and then sleeps 20 ms of real time, so
        // the simulated clock keeps pace with work on other threads. The do-while runs at least
        // once, even when ms is zero.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the run at once and skips the final idle.
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever is already due, including tasks posted during the last sleep.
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
        // show starts LaunchActivity with no flags, and until then follows whatever it starts in
        // turn.
        return until(LibraryActivity.class, show(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)), timeoutMs);
    }

    /** Follows started activities until one of the type is in front, or the time is up. */
    public static Activity until(Class<? extends Activity> type, Activity current, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 100 ms. On timeout it returns whatever is in front rather than throwing.
        while (!type.isInstance(current) && System.currentTimeMillis() < end) {
            runFor(100);
            current = front(current);
        }
        // A last half second lets the activity settle even when it was already in front on entry.
        runFor(500);
        return current;
    }

    /**
     * Lists the activity's class name, then its visible view tree, then each showing dialog's tree
     * under a "Dialog" line, newest first.
     */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), 1, sb);
        for (Dialog dialog : dialogs(activity)) {
            sb.append("Dialog\n");
            dump(dialog.getWindow().getDecorView(), 1, sb);
        }
        return sb.toString();
    }

    /** The dialogs showing over the activity, the newest first. */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog with no owner activity counts as showing over any activity.
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity)) {
                // Inserting at index 0 reverses the shown order, which puts the newest dialog
                // first.
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    /** The windows' root views, the top one first: the showing dialogs', then the activity's. */
    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        dialogs(activity).forEach(dialog -> windows.add(dialog.getWindow().getDecorView()));
        // The activity's window goes last, so tap and shownPage search the dialogs before it.
        windows.add(activity.getWindow().getDecorView());
        return windows;
    }

    private static void dump(View view, int depth, StringBuilder sb) {
        // An invisible or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) sb.append("  ");
        // An anonymous class has an empty simple name, so its full binary name is printed instead.
        sb.append(view.getClass().getSimpleName().isEmpty() ? view.getClass().getName() : view.getClass().getSimpleName());
        if (idName(view) != null) {
            sb.append(" #").append(idName(view));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) { // the page's address, or the title of the HTML it was given
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            // The title comes from the HTML last given through loadDataWithBaseURL; when there is
            // none, the matcher runs on an empty string and finds nothing.
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(data != null ? data.data : "");
            // A last URL that starts with "javascript:" is left out, while a title is added
            // whenever one was found.
            sb.append(url != null && !url.startsWith("javascript:") ? " " + url : "").append(title.find() ? " \"" + title.group(1) + "\"" : "");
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
            // Returns null for NO_ID without any lookup.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null; // ids made in code have no name
        }
    }

    public static File png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out has zero size, and a bitmap needs at least 1 by 1, so each side
        // is raised to at least 1.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under target in the working directory; an existing file with the same name is
        // overwritten.
        File out = new File("target", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /**
     * Returns the first match in tree order (a parent before its children), or null. Unlike
     * shownByText, it does not check whether the view is on screen or reachable by a touch.
     */
    public static View findByText(View view, String text) {
        List<View> found = new ArrayList<>();
        findAllByText(view, text, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void findAllByText(View root, String text, List<View> found) {
        for (View view : shownViews(root, new ArrayList<>())) {
            // A view matches by "#" followed by its id name, by its content description, or, for a
            // TextView, by its text or its hint.
            if (text.equals("#" + idName(view)) || text.contentEquals(String.valueOf(view.getContentDescription())) || (view instanceof TextView
                    && (text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(((TextView) view).getHint()))))) {
                found.add(view);
            }
        }
    }

    /**
     * The view in the window that shows the text and that a touch at its centre reaches (it, a
     * view in it or one around it takes the touch, not one on top), else one that takes a tap (it
     * or a parent is clickable), else the first in the window; null when none is in the window.
     */
    private static View shownByText(View window, String text) {
        List<View> found = new ArrayList<>();
        findAllByText(window, text, found);
        Rect rect = new Rect();
        // Drops matches that have no visible part on screen, for which getGlobalVisibleRect
        // returns false.
        found.removeIf(view -> !view.getGlobalVisibleRect(rect));
        for (View view : found) {
            view.getGlobalVisibleRect(rect);
            // Hit-tests the centre of the match's visible part the way a touch there would be
            // dispatched.
            View touched = touched(window, rect.exactCenterX(), rect.exactCenterY());
            // The match wins when the touched view is the match itself, one of its ancestors or
            // one of its descendants; a different view lying on top fails both checks.
            if (touched != null && (around(view, target -> target == touched) != null || around(touched, target -> target == view) != null)) return view;
        }
        // Second choice: a match that is itself clickable or sits inside something clickable.
        for (View view : found) {
            if (around(view, View::isClickable) != null) return view;
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** The view or the nearest view around it that matches, or null. */
    private static View around(View view, Predicate<View> matches) {
        // Walks up the parents, stopping at the view root, whose parent is not a View.
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (matches.test(target)) return target;
        }
        return null;
    }

    /** The view that a touch at (x, y) goes to, as Android dispatches it: the top child there that takes it, else the view if it is clickable. */
    private static View touched(View view, float x, float y) {
        Rect rect = new Rect();
        // A view that is not visible, has no part on screen, or does not contain the point returns
        // null for its whole subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(rect) || !rect.contains((int) x, (int) y)) {
            return null;
        }
        // Children are tried from the last one, which is drawn on top, down to the first. For a
        // plain View the index starts at -1 and the loop does not run.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = touched(((ViewGroup) view).getChildAt(i), x, y);
            if (child != null) return child;
        }
        // When no child takes the touch, the view takes it only if it is clickable or
        // long-clickable.
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    /** The shown views of the tree, each before the views in it. */
    private static List<View> shownViews(View view, List<View> all) {
        if (view.getVisibility() == View.VISIBLE) {
            all.add(view);
            // The instanceof check sits in the loop condition, so a plain View adds only itself.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                shownViews(((ViewGroup) view).getChildAt(i), all);
            }
        }
        return all;
    }

    /** A finger's tap at the centre of the view that shows the text, through the views of its window (a showing dialog's first). */
    private static void tap(Activity activity, String text) {
        for (View window : windows(activity)) {
            View view = shownByText(window, text);
            if (view != null) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // Start and end are the same point, so drag sends only a down and an up event,
                // which views treat as a tap.
                drag(window, rect.exactCenterX(), rect.exactCenterY(), rect.exactCenterX(), rect.exactCenterY());
                return;
            }
        }
        // No window had a visible match, so the step fails instead of tapping nothing.
        throw new IllegalStateException("no view in the window shows \"" + text + "\"");
    }

    /** A finger put down at (x, y), moved to (toX, toY) in ten steps, held there (no fling) and lifted. */
    private static void drag(View decor, float x, float y, float toX, float toY) {
        // Every event uses the same down time, as the events of one gesture do.
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves step evenly toward the target, 10 ms apart; the eleventh repeats the target
        // after 200 ms, so the speed at release is near zero. For example, from y 600 to y 300 the
        // moves go 570, 540, … 300, then 300 again. A tap skips the loop entirely.
        for (int i = 1; i <= 11 && (x != toX || y != toY); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i <= 10 ? 10 : 200));
            decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (toX - x) * Math.min(i, 10) / 10, y + (toY - y) * Math.min(i, 10) / 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        // The display's frames for half a second: scrolling that goes on after the finger (it
        // moves on each frame drawn) comes to rest, and the next touch is a tap again.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888));
        // Thirty frames of 16 ms give the half second, with a draw on each frame.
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
        // Tries up to 20 swipes, each followed by 300 ms of running, and then gives up.
        for (int i = 0; i < 20; i++) {
            View view = findByText(decor, text);
            Rect rect = new Rect();
            // With no match yet, an x of 0 and a large positive y send the next swipe upward,
            // which scrolls the content down toward views not yet made.
            int[] at = {0, Integer.MAX_VALUE / 2}; // a list makes the views below it as they come
            if (view != null) {
                view.getLocationInWindow(at);
                // Done only when the visible rectangle has the view's full size, so a partly
                // clipped view still gets another swipe.
                if (view.getGlobalVisibleRect(rect) && rect.width() == view.getWidth() && rect.height() == view.getHeight()) {
                    return;
                }
            }
            float w = decor.getWidth(), h = decor.getHeight();
            // A view cut off at the left or right edge is swiped sideways at its own row's height,
            // clamped inside the window. Off the left edge the finger moves from 20% to 80% of the
            // width, which brings the content right; off the right edge it moves the other way.
            if (view != null && (at[0] < 0 || at[0] + view.getWidth() > w)) {
                float y = Math.max(0, Math.min(h - 1, at[1] + view.getHeight() / 2f));
                drag(decor, at[0] < 0 ? w * 0.2f : w * 0.8f, y, at[0] < 0 ? w * 0.8f : w * 0.2f, y);
            } else {
                // Otherwise the swipe is vertical at mid-width: a view above the window (negative
                // y) is reached by dragging down from 30% to 60% of the height, anything else by
                // dragging up from 60% to 30%.
                drag(decor, w / 2, at[1] < 0 ? h * 0.3f : h * 0.6f, w / 2, at[1] < 0 ? h * 0.6f : h * 0.3f);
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
        // With FLAG_ACTIVITY_CLEAR_TASK, every earlier activity is ended, oldest first, before the
        // new one is set up.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            ended.addAll(started);
            started.clear();
            // Each ended activity goes through pause, stop and destroy in that order.
            ended.forEach(controller -> controller.pause().stop().destroy());
        }
        try {
            // Only intents with a component reach this point. Its class is loaded by name and must
            // extend Activity, otherwise asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the new activity through create, start and resume, and as the list's last
            // entry it becomes the activity in front.
            started.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return started.get(started.size() - 1).get();
    }

    /** The intents started for other apps (a browser, a share chooser), as the run prints them after a step. */
    public static final List<String> otherApps = new ArrayList<>();

    private static String describe(Intent intent) {
        // Starts from the action, which String.valueOf prints as "null" when the intent has none.
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) sb.append(' ').append(intent.getData());
        if (intent.getType() != null) sb.append(" (").append(intent.getType()).append(')');
        for (String key : new String[] {Intent.EXTRA_TITLE, Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT}) {
            // Prints only the key's last part, after the final dot, so android.intent.extra.TEXT
            // shows as TEXT.
            if (intent.getCharSequenceExtra(key) != null) sb.append(", ").append(key.substring(key.lastIndexOf('.') + 1)).append(": ").append(intent.getCharSequenceExtra(key));
        }
        // A wrapped intent, such as a chooser's target, is described recursively after ", for ".
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner != null ? sb.append(", for ").append(describe(inner)).toString() : sb.toString();
    }

    /** The activity now in front: the last one started, else the newest that has not finished. */
    private static Activity front(Activity current) {
        // Drains the queue of started intents: those without a component are for other apps and
        // are only recorded. The first one with a component is shown and returned, and any later
        // ones stay queued for the next call.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (; next != null && next.getComponent() == null; next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            otherApps.add(describe(next));
        }
        if (next != null) {
            return show(next);
        }
        // Iterates over a copy because finished controllers are removed from started inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
            if (controller.get().isFinishing()) {
                started.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        // Keeps current while it is still tracked or when nothing is tracked; otherwise the newest
        // remaining activity is the one in front.
        return started.isEmpty() || started.contains(current) ? current : started.get(started.size() - 1).get();
    }

    /** Acts out the steps in turn; returns the activity in front after the last. */
    public static Activity step(Activity activity, String... steps) throws Exception {
        // Each step starts from the activity that the previous step left in front.
        for (String step : steps) {
            activity = act(activity, step);
        }
        return activity;
    }

    private static Activity act(Activity activity, String step) throws Exception {
        // Splits at the first colon only, so an argument such as a URL or "user:password" keeps
        // its own colons; a step without a colon gets an empty argument.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                tap(activity, arg);
                break;
            case "back":
                // Calls onBackPressed directly rather than sending a key event.
                activity.onBackPressed();
                break;
            case "type": {
                // The field gets the focus and is emptied; each key then goes to the field that has
                // the focus, as a keyboard's do (a crossword's box moves it on to the next).
                String[] parts = arg.split("=", 2);
                List<View> found = new ArrayList<>();
                findAllByText(activity.getWindow().getDecorView(), parts[0], found);
                // Takes the first EditText among the matches that has a visible part on screen.
                EditText field = (EditText) found.stream().filter(view -> view instanceof EditText && view.getGlobalVisibleRect(new Rect()))
                        .findFirst().orElseThrow(() -> new IllegalStateException("no field in the window shows \"" + parts[0] + "\""));
                field.requestFocus();
                field.setText("");
                for (char key : parts[1].toCharArray()) {
                    // Looks up the focused field again for each key, falling back to the first
                    // field, because a typed character can move the focus to another field.
                    View focused = shownViews(activity.getWindow().getDecorView(), new ArrayList<>()).stream()
                            .filter(view -> view instanceof EditText && view.isFocused()).findFirst().orElse(field);
                    ((EditText) focused).getText().append(key);
                }
                break;
            }
            case "submit": {
                EditText field = (EditText) findByText(activity.getWindow().getDecorView(), arg);
                // Masks the IME options down to the action bits; when none is set, DONE is sent.
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "pull": {
                View decor = activity.getWindow().getDecorView(), view = shownByText(decor, arg);
                if (view == null) {
                    throw new IllegalStateException("no view in the window shows \"" + arg + "\"");
                }
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                SwipeRefreshLayout layout = (SwipeRefreshLayout) around(view, v -> v instanceof SwipeRefreshLayout);
                // Recorded before the drag, so the listener is called only for a refresh that this
                // pull started. When no SwipeRefreshLayout surrounds the view, the drag still
                // happens but no listener is called.
                boolean wasRefreshing = layout != null && layout.isRefreshing();
                // Drags from the top edge of the view's visible part down by half the window's
                // height.
                drag(decor, rect.exactCenterX(), rect.top, rect.exactCenterX(), rect.top + decor.getHeight() / 2f);
                // Robolectric runs the spinner's animation to its end without the view's
                // onAnimationEnd, where the layout tells its listener; so it is told here.
                if (layout != null && !wasRefreshing && layout.isRefreshing()) {
                    // Reads the layout's mListener field by reflection.
                    ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
                }
                break;
            }
            case "scroll":
                scrollTo(activity, arg);
                break;
            case "notification": {
                // Opens the notification with the latest when time by sending its content intent;
                // with none shown, the step throws.
                List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                shown.stream().max(Comparator.comparingLong(notification -> notification.when))
                        .orElseThrow(() -> new IllegalStateException("no notification")).contentIntent.send();
                break;
            }
            case "link":
                // Sends the URI as a VIEW intent to LaunchActivity, as a tapped link opening the
                // app would.
                show(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setClass(activity, LaunchActivity.class));
                break;
            case "weblogin": {
                String[] credentials = arg.split(":", 2);
                // Signs in through webLogin first and opens the link it redirects to; a missing
                // password is sent as an empty string.
                show(new Intent(Intent.ACTION_VIEW, Uri.parse(webLogin(credentials[0], credentials.length > 1 ? credentials[1] : ""))).setClass(activity, LaunchActivity.class));
                break;
            }
            case "push": {
                Bundle data = new Bundle();
                // The argument is comma-separated key=value pairs, and a key without "=" gets an
                // empty value. For example, "title=Hi,url=x" gives two string entries.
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
            case "page": {
                String[] parts = arg.split("=", 2);
                // "page:Name=message" calls the named script interface on the topmost page that
                // has it.
                postToPage(shownPage(activity, parts[0]), parts[0], parts[1]);
                break;
            }
            case "pagelink": {
                WebView page = shownPage(activity, null);
                // Hands the link to the page's WebViewClient first, as a WebView would; the page
                // loads it only when the client does not take it over.
                if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, linkRequest(arg))) {
                    page.loadUrl(arg);
                }
                break;
            }
            case "pagesignin": {
                // What the sign-in page's script does: the stand-in's login/token, then did_sign_in with its answer.
                String[] credentials = arg.split(":", 2);
                WebView page = shownPage(activity, "RichieAndroidPaywallJSI");
                HttpURLConnection connection = postForm("login/token", credentials[0], credentials.length > 1 ? credentials[1] : "");
                // Any status other than 200 stops the step.
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("sign-in refused: HTTP " + connection.getResponseCode());
                }
                JSONObject account = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                // Builds the did_sign_in message from the response's email, sub and token fields.
                postToPage(page, "RichieAndroidPaywallJSI", new JSONObject().put("name", "did_sign_in").put("payload", new JSONObject()
                        .put("email", account.getString("email")).put("userID", account.getString("sub")).put("userToken", account.getString("token"))).toString());
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        // Follows what the step started (a link's LaunchActivity starts the library in turn).
        Activity current = started.get(started.size() - 1).get(), shown;
        // Repeats half-second runs until front returns the same activity twice in a row, so chains
        // such as LaunchActivity starting the library are followed to their end.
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
            // Copies the bundle so the caller's data stays unchanged, then adds a message id,
            // sender and sent time. The id includes the current time, so successive pushes get
            // different ids.
            Bundle message = new Bundle(data);
            message.putString("google.message_id", "0:" + System.currentTimeMillis());
            message.putString("from", "standin");
            message.putLong("google.sent_time", System.currentTimeMillis());
            // setupService creates the service before onMessageReceived gets the message.
            Robolectric.setupService(RichiePushFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        }
    }

    /** The web view on top in the shown views (a page may be laid out at no size here), with the named script interface when one is named. */
    private static WebView shownPage(Activity activity, String scriptInterface) {
        for (View window : windows(activity)) {
            List<View> pages = shownViews(window, new ArrayList<>());
            // Reversed so that the last view in tree order, which is drawn on top, is checked
            // first.
            Collections.reverse(pages);
            for (View view : pages) {
                // Without a name, any WebView that has a WebViewClient counts; with a name, only a
                // page carrying that script interface counts.
                if (view instanceof WebView && (scriptInterface == null
                        ? shadowOf((WebView) view).getWebViewClient() != null : shadowOf((WebView) view).getJavascriptInterface(scriptInterface) != null)) {
                    return (WebView) view;
                }
            }
        }
        throw new IllegalStateException(scriptInterface == null ? "no page is shown" : "no shown page has the script interface " + scriptInterface);
    }

    /**
     * Calls the page's script interface as its script would: the message is the one argument, or a
     * JSON array of the arguments (objects as their JSON text).
     */
    private static void postToPage(WebView page, String scriptInterface, String message) throws Exception {
        Object target = shadowOf(page).getJavascriptInterface(scriptInterface);
        // Tries each public method marked @JavascriptInterface, in the order reflection lists
        // them, and calls the first whose parameter count fits.
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] args = {message};
                // A method that takes other than one argument gets the message parsed as a JSON
                // array, with each element passed as its string form. For example, ["a",{"b":1}]
                // passes "a" and {"b":1}.
                if (method.getParameterCount() != 1) {
                    JSONArray array = new JSONArray(message);
                    args = new Object[array.length()];
                    for (int i = 0; i < args.length; i++) args[i] = array.get(i).toString();
                }
                if (args.length == method.getParameterCount()) {
                    // setAccessible lets reflection call the method even when the object's class
                    // itself is not public, such as an anonymous class.
                    method.setAccessible(true);
                    method.invoke(target, args);
                    return;
                }
            }
        }
        throw new IllegalStateException(scriptInterface + " takes no such message: " + message);
    }

    /** A link's request as a web view hands it to its client: a tap on the main frame. */
    private static WebResourceRequest linkRequest(String url) {
        // Describes a GET on the main frame with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Posts a user name and password to the stand-in as a form does. */
    private static HttpURLConnection postForm(String path, String username, String password) throws Exception {
        // Targets the local server on StandInServer.DEFAULT_PORT.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/" + path).openConnection();
        // Redirects are not followed, so webLogin can read the Location header itself.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // Both values are URI-encoded, so characters such as & or = in them cannot split the
            // form fields.
            out.write(("username=" + Uri.encode(username) + "&password=" + Uri.encode(password)).getBytes(StandardCharsets.UTF_8));
        }
        // Returned before any response is read; the caller's first read of the response completes
        // the request.
        return connection;
    }

    /** Signs in on the stand-in's web login page as a browser would; returns the link it redirects to. */
    public static String webLogin(String username, String password) throws Exception {
        HttpURLConnection connection = postForm("login", username, password);
        // The status is kept only for the error message; the Location header alone decides
        // success, whatever the status.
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
        // The push token that Firebase handed over on an earlier start (here it has no Play
        // services to make one), as PushAdsStartTest keeps it.
        AndroidVersionUtils.legacyPreferences(RuntimeEnvironment.getApplication()).edit().putString("push_instance_token", "standin-push-token").commit();
        Activity activity = launch(60_000);
        System.out.println(screen(activity));
        System.out.println("screenshot: " + png(activity, "screen-0"));
        String steps = System.getProperty("steps", "");
        int n = 0;
        // The "steps" property is split on "|"; when it is empty or unset, no steps run and only
        // the first screen is printed.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            activity = step(activity, step);
            // n numbers the screenshots, so screen-1 shows the result of the first step.
            n++;
            System.out.println("== after " + step);
            System.out.println(screen(activity));
            otherApps.forEach(intent -> System.out.println("intent for another app: " + intent));
            // Cleared after printing, so each step lists only the intents it caused.
            otherApps.clear();
            System.out.println("screenshot: " + png(activity, "screen-" + n));
        }
    }
}
