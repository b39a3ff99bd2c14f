/*
 * Numbers the launch steps 1 through 7, from syncing the app config up to the app being ready to
 * launch.
 */
package fi.selbenix.maggio.library;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum LaunchCompletedSteps {
   SYNC_APP_CONFIG(1),
   INIT_APP(2),
   REFRESH_ENTITLEMENTS(3),
   GET_USER_TOKEN(4),
   ENSURE_FIREBASE_ID(5),
   DOWNLOAD_ASSET_PACK(6),
   APP_READY_TO_LAUNCH(7);

   private static final EnumEntries<LaunchCompletedSteps> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
   /**
    * Equals the declaration position plus one; for example, INIT_APP is second and holds 2.
    */
   private final int value;

   private LaunchCompletedSteps(int value) {
      this.value = value;
   }

   public static EnumEntries<LaunchCompletedSteps> getEntries() {
      return $ENTRIES;
   }

   public final int getValue() {
      return this.value;
   }
}
