package fi.selbenix.common.privacypolicy;

/**
 * A consent management platform outside the app, loaded by class name: it keeps the consent and
 * presents its own dialogs. Implementations have a (String jsonConfig, Context,
 * CmpPresentationHelper) constructor.
 */
public interface ExternalCmp extends PrivacyPolicyConsentInterface, PrivacyPolicyPresenterInterface {
    /** The provider id that the app configuration names. */
    String getId();
}
