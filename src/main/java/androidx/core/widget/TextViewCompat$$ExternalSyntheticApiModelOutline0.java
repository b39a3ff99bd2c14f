/*
 * Static helpers that each wrap one platform call: building notification actions and audio tracks,
 * fetching the notification service, and setting builder options on media descriptions and static
 * layouts.
 */
package androidx.core.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.media.AudioTrack;
import android.media.MediaDescription;
import android.net.Uri;
import android.security.NetworkSecurityPolicy;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

public abstract class TextViewCompat$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Action.Builder m(Icon icon, CharSequence charSequence, PendingIntent pendingIntent) {
        return new Notification.Action.Builder(icon, charSequence, pendingIntent);
    }

    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    /**
     * The result is typed as Object, so callers must cast it to NotificationManager;
     * getSystemService may return null.
     */
    public static Object m(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    public static void m_2() {
    }

    public static void m(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }

    public static void m(NetworkSecurityPolicy networkSecurityPolicy) {
        networkSecurityPolicy.isCleartextTrafficPermitted();
    }

    /**
     * The heuristic decides the paragraph direction of text that this builder later lays out.
     */
    public static void m(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
        builder.setTextDirection(textDirectionHeuristic);
    }
}
