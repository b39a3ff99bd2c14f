/*
 * Decides when to show the privacy policy consent screen and shows it through a FragmentPresenter.
 * The consent object is fetched from Provider on each call, and the file name given to the
 * constructor is passed to every PrivacyPolicyFragment it creates.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class PrivacyPolicyPresenter implements PrivacyPolicyPresenterInterface {
    private final String fileName;
    private final FragmentPresenter fragmentPresenter;

    public PrivacyPolicyPresenter(FragmentPresenter fragmentPresenter, String fileName) {
        Intrinsics.checkNotNullParameter(fragmentPresenter, "fragmentPresenter");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.fragmentPresenter = fragmentPresenter;
        this.fileName = fileName;
    }

    private final PrivacyPolicyConsentInterface getPrivacyPolicyConsent() {
        return (PrivacyPolicyConsentInterface) Provider.INSTANCE.getPrivacyPolicyConsent().get();
    }

    @Override // fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
    public void opportuneTimeToDisplayConsentDialog(Function0 completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        PrivacyPolicyConsentInterface privacyPolicyConsent = getPrivacyPolicyConsent();
        PrivacyPolicyConsent consent = privacyPolicyConsent instanceof PrivacyPolicyConsent ? (PrivacyPolicyConsent) privacyPolicyConsent : null;
        if (consent == null) {
            completion.invoke();
        } else if (!consent.getNeedsConsentChoice()) {
            completion.invoke();
        } else if (this.fragmentPresenter.isPresentingFragment()) {
            completion.invoke();
        } else {
            // Set before presenting, so the callback is in place as soon as the fragment opens.
            this.fragmentPresenter.setCloseCallback(completion);
            this.fragmentPresenter.presentModalFragment(PrivacyPolicyFragment.Companion.newInstance(this.fileName, false), "privacy consent");
        }
    }

    @Override // fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
    public void showPrivacyPolicy() {
        // Only checks that some consent object exists; unlike the dialog path, it does not require
        // a PrivacyPolicyConsent or a pending choice.
        if (getPrivacyPolicyConsent() != null) {
            this.fragmentPresenter.pushFragment(PrivacyPolicyFragment.Companion.newInstance(this.fileName, false), "privacy consent");
        }
    }
}
