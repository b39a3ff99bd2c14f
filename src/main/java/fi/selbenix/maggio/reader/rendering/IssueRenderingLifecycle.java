/*
 * Holds no state and cannot be instantiated. Its one static method takes no arguments and returns
 * nothing, so callers may invoke it any number of times.
 */
package fi.selbenix.maggio.reader.rendering;

/**
 * Stand-in for the lifecycle of the reader's native page renderer. The renderer is not rebuilt
 * here: the stand-in pages show each page's image in a plain image view, so there is no native
 * library to load.
 */
public final class IssueRenderingLifecycle {
    private IssueRenderingLifecycle() {
    }

    public static void loadNativeLibraries() {
    }
}
