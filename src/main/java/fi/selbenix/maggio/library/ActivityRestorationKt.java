/*
 * Sends the user back through LaunchActivity, and closes the calling activity, when the bundle is
 * non-null or the app state is anything other than OK.
 */
package fi.selbenix.maggio.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fi.selbenix.maggio.library.ui.LaunchActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityRestorationKt {
   public static final void startLaunchActivityIfNeeded(Activity activity, Bundle bundle) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      if (bundle != null || !(MaggioStandalone.INSTANCE.getState() == AppState.OK)) {
         Intent intent = new Intent(activity, LaunchActivity.class);
         // Adds a fixed flag mask to whatever flags the intent already carries.
         intent.setFlags(intent.getFlags() | 335577088);
         activity.startActivity(intent);
         activity.finish();
      }
   }
}
