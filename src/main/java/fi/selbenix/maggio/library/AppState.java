/*
 * Lists the app's lifecycle states. OK is the state that AppStateExecutor and
 * startLaunchActivityIfNeeded check before they run work or keep an activity open.
 */
package fi.selbenix.maggio.library;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum AppState {
   UNINITIALIZED,
   SD_CARD_MISSING,
   WAITING,
   RECOVERABLE_ERROR,
   OK;

   private static final EnumEntries<AppState> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public static EnumEntries<AppState> getEntries() {
      return $ENTRIES;
   }
}
