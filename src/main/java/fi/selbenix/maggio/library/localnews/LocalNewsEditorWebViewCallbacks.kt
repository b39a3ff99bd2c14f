/*
 * Maps the two known callback URLs, by exact string match, to closing the view or opening the
 * editor, and any other string to UNKNOWN.
 */
package fi.selbenix.maggio.library.localnews

public class LocalNewsEditorWebViewCallbacks private constructor() {
    public enum class Callback {
        CLOSE_VIEW,
        OPEN_EDITOR,
        UNKNOWN,
    }

    public companion object {
        public fun onCallback(callback: String): Callback {
            return if (callback == "maggio-callback:///skip-screen") {
                Callback.CLOSE_VIEW
            } else if (callback == "maggio-callback:///local_feed_editor") {
                Callback.OPEN_EDITOR
            } else {
                Callback.UNKNOWN
            }
        }
    }
}
