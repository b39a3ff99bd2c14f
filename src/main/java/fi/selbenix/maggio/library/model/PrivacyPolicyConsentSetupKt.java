/*
 * Chooses which privacy consent mechanism to create, or none.
 */
package fi.selbenix.maggio.library.model;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.ExternalCmp;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.maggio.library.privacypolicy.CmpSetupKt;
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import java.util.Collections;

public final class PrivacyPolicyConsentSetupKt {
    public static final PrivacyPolicyConsentInterface createPrivacyPolicyConsent(
            PrivacyPolicyConfiguration privacyPolicyConfiguration, CmpConfig cmpConfig,
            Context context, SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
        // The built-in configuration takes precedence: when it is present, cmpConfig is never
        // looked at, and a missing prompt returns null even if a CMP is configured.
        if (privacyPolicyConfiguration != null) {
            PrivacyPolicyPrompt privacyPolicyPrompt = privacyPolicyConfiguration.getPrivacyPolicyPrompt();
            if (privacyPolicyPrompt == null) {
                return null;
            }
            List acceptedKeysByDefault = privacyPolicyConfiguration.getAcceptedKeysByDefault();
            if (acceptedKeysByDefault == null) {
                acceptedKeysByDefault = Collections.emptyList();
            }
            Boolean skipConsentModalOnLaunch = privacyPolicyConfiguration.getSkipConsentModalOnLaunch();
            // Unset defaults become an empty accepted-key list and false for skipping the consent
            // modal, so a configuration with only a prompt still builds a consent object from the
            // prompt's version.
            return new PrivacyPolicyConsent(sharedPreferences, privacyPolicyPrompt.getVersion(),
                    acceptedKeysByDefault, skipConsentModalOnLaunch != null ? skipConsentModalOnLaunch.booleanValue() : false);
        }
        // With neither configuration present, no consent is created.
        if (cmpConfig == null) {
            return null;
        }
        ExternalCmp externalCmp = CmpSetupKt.externalCmp(cmpConfig.getProvider(), cmpConfig.getProviderConfigJson(),
                context, CmpPresentationHelperHolder.INSTANCE);
        // A CMP that cannot be built from the provider and its JSON also gives null, and the
        // presenter factory is left unchanged.
        if (externalCmp == null) {
            return null;
        }
        // Registering the CMP as the presenter is a side effect of this call, made before the same
        // object is returned as the consent interface.
        PrivacyPolicyPresenterFactory.INSTANCE.setPrivacyPolicyPresenter(externalCmp);
        return externalCmp;
    }
}
