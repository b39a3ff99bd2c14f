/*
 * Lists the two request body encodings and maps each one to its MIME type string.
 */
package fi.selbenix.common.urldownload;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContentType {
    JSON,
    FORM;

    private static final EnumEntries<ContentType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ContentType> getEntries() {
        return $ENTRIES;
    }

    public final String getTypeName() {
        // Every constant has a case, so the default throw is reached only if a constant is added
        // without a mapping.
        switch (this) {
            case JSON:
                return "application/json";
            case FORM:
                return "application/x-www-form-urlencoded";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
