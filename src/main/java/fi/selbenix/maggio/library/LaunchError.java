/*
 * Maps each launch failure to a string code. Related failures share a prefix: the three
 * Firebase-ID errors use 103.1 to 103.3, and APP_CONFIG_404 extends 100.
 */
package fi.selbenix.maggio.library;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum LaunchError {
   UNKNOWN("-1"),
   APP_CONFIG("100"),
   APP_CONFIG_404("100.1"),
   ASSET_PACK("101"),
   USER_TOKEN("102"),
   FIREBASE_ID_TIMEOUT("103.1"),
   FIREBASE_ID_RETRIEVING("103.2"),
   FIREBASE_ID_NULL("103.3");

   private static final EnumEntries<LaunchError> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
   private final String code;

   private LaunchError(String code) {
      this.code = code;
   }

   public static EnumEntries<LaunchError> getEntries() {
      return $ENTRIES;
   }

   public final String getCode() {
      return this.code;
   }
}
