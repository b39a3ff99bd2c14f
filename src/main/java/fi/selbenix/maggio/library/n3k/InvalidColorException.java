/*
 * Checked exception for an invalid color value; the constructor rejects a null value.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;

final class InvalidColorException extends Exception {
    public InvalidColorException(Object value) {
        Intrinsics.checkNotNullParameter(value, "value");
    }
}
