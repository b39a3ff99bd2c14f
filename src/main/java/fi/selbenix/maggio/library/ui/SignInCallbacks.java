/*
 * Declares one callback, onSignIn, which receives a CatalogEntry.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public interface SignInCallbacks {
    void onSignIn(CatalogEntry catalogEntry);
}
