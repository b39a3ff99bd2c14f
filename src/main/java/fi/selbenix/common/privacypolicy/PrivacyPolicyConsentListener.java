/*
 * Gets the new IAB string, US string and accepted keys together in one call.
 */
package fi.selbenix.common.privacypolicy;

import java.util.List;

/**
 * Hears when the user's privacy choices change.
 */
public interface PrivacyPolicyConsentListener {
    void onPrivacyPolicyChanged(String iabString, String usString, List<String> acceptedKeys);
}
