/*
 * The read side of the consent state. Getters answer from the current choices. Listeners added
 * with addListener get each change as the same three values that getIabString, getUsString and
 * getAcceptedKeys give.
 */
package fi.selbenix.common.privacypolicy;

import java.util.List;

/**
 * The user's privacy choices: the IAB (TCF) and US privacy strings, and the keys (purposes) the
 * user accepted.
 */
public interface PrivacyPolicyConsentInterface {
    void addListener(PrivacyPolicyConsentListener listener);

    boolean hasPrivacyConsentForKey(String key);

    List<String> getAcceptedKeys();

    String getIabString();

    String getUsString();

    /** The consent as analytics events report it. */
    String getAnalyticsPrivacyPolicyConsentString();
}
