/*
 * Singleton that hands out the privacy policy presenter. A presenter stored through
 * setPrivacyPolicyPresenter is returned as is. Otherwise a new PrivacyPolicyPresenter is built
 * from the prompt file name in the app config, and that result is not stored in the field.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyPrompt;

import kotlin.jvm.internal.Intrinsics;

public final class PrivacyPolicyPresenterFactory {
    public static final PrivacyPolicyPresenterFactory INSTANCE = new PrivacyPolicyPresenterFactory();
    /**
     * Shared by all callers; stays null until setPrivacyPolicyPresenter is called.
     */
    private static PrivacyPolicyPresenterInterface privacyPolicyPresenter;

    private PrivacyPolicyPresenterFactory() {
    }

    public final PrivacyPolicyPresenterInterface privacyPolicyPresenter(FragmentPresenter fragmentPresenter, AppConfig appConfig) {
        PrivacyPolicyConfiguration privacyPolicyConfiguration;
        PrivacyPolicyPrompt privacyPolicyPrompt;
        Intrinsics.checkNotNullParameter(fragmentPresenter, "fragmentPresenter");
        PrivacyPolicyPresenterInterface privacyPolicyPresenterInterface = privacyPolicyPresenter;
        if (privacyPolicyPresenterInterface != null) {
            return privacyPolicyPresenterInterface;
        }
        String fileName = null;
        // A null config, privacy policy configuration, prompt or file name at any step leaves
        // fileName null.
        if (!(appConfig == null || (privacyPolicyConfiguration = appConfig.privacyPolicyConfiguration) == null || (privacyPolicyPrompt = privacyPolicyConfiguration.getPrivacyPolicyPrompt()) == null)) {
            fileName = privacyPolicyPrompt.getFileName();
        }
        if (fileName == null) {
            // With no cached presenter and no file name, callers receive null and must handle it.
            return null;
        }
        return new PrivacyPolicyPresenter(fragmentPresenter, fileName);
    }

    public final PrivacyPolicyPresenterInterface getPrivacyPolicyPresenter() {
        return privacyPolicyPresenter;
    }

    public final void setPrivacyPolicyPresenter(PrivacyPolicyPresenterInterface privacyPolicyPresenterInterface) {
        privacyPolicyPresenter = privacyPolicyPresenterInterface;
    }
}
