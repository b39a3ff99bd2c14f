/*
 * Process-wide single instance shared by swipers and section pages.
 */
package fi.selbenix.maggio.library.ui

/** The one notifier that the section swipers feed and the section pages listen to. */
object FrontSectionChangeNotifierHolder {
    val frontSectionChangeNotifier = FrontSectionChangeNotifier()
}
