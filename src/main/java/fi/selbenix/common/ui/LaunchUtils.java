/*
 * Detects a launcher start, meaning the MAIN action with the LAUNCHER category, that reaches an
 * activity which is not the root of its task.
 */
package fi.selbenix.common.ui;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

public final class LaunchUtils {
    public static final LaunchUtils INSTANCE = new LaunchUtils();

    private LaunchUtils() {
    }

    public final boolean isTryingToLaunchNewMainActivity(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // All three conditions must hold to return true, so a task-root activity always gets
        // false.
        return (activity.isTaskRoot() || !activity.getIntent().hasCategory("android.intent.category.LAUNCHER") || activity.getIntent().getAction() == null || !Intrinsics.areEqual(activity.getIntent().getAction(), "android.intent.action.MAIN")) ? false : true;
    }
}
