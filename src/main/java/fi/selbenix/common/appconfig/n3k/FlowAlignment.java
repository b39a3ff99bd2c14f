/*
 * Holds the single alignment constant CENTER; GsonSetupKt registers a dedicated
 * FlowAlignmentDeserializer to read it from JSON.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum FlowAlignment {
    CENTER;

    private static final /* synthetic */ EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
