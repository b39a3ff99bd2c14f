/*
 * Reports whether a book library controller is available and returns it. Three things must hold:
 * the books feature is enabled, the Provider slot has been set, and the stored Optional holds a
 * value. The Single variant waits for the slot to emit and then runs the same check again.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import io.reactivex.Single;

public class BooksGateway {

    public static Boolean lambdaHasBookLibraryController(Optional optional) {
        return hasBookLibraryControllerOf(optional);
    }

    /**
     * Returns null whenever the availability check fails, so callers can use the result without a
     * separate check.
     */
    public static BookLibraryController bookLibraryController() {
        if (hasBookLibraryController()) {
            return (BookLibraryController) ((Optional) Provider.INSTANCE.getBookLibraryController().get()).getValue();
        }
        return null;
    }

    public static boolean hasBookLibraryController() {
        if (!Dependencies.INSTANCE.getHasBooks()) {
            return false;
        }
        Provider provider = Provider.INSTANCE;
        if (!provider.getBookLibraryController().isSet()) {
            return false;
        }
        Optional<BookLibraryController> optional = (Optional) provider.getBookLibraryController().get();
        if (optional == null) {
            return false;
        }
        return optional.getHasValue();
    }

    public static Single<Boolean> hasBookLibraryControllerSingle() {
        // The emitted Optional is ignored; the answer comes from the books flag and the slot state
        // at the moment of emission.
        return Provider.INSTANCE.getBookLibraryController().getSingle().map(optional -> hasBookLibraryController());
    }

    private static Boolean hasBookLibraryControllerOf(Optional optional) {
        return hasBookLibraryController();
    }
}
