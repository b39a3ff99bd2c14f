/*
 * Uses the kotlin.jvm Function0 type, so Kotlin callers can pass a lambda as completion. They
 * continue their own flow there, whether or not a dialog was shown.
 */
package fi.selbenix.common.privacypolicy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Shows the privacy policy, and asks for consent when the app says the time is right.
 */
public interface PrivacyPolicyPresenterInterface {
    /** Asks for consent if needed; completion runs when that is done, or at once. */
    void opportuneTimeToDisplayConsentDialog(Function0<Unit> completion);

    void showPrivacyPolicy();
}
