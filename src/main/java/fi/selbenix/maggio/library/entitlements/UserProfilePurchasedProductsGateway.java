/*
 * Process-wide singleton that exposes the in-app purchase descriptions stored on one user profile,
 * set through configure. Until configure runs, reads return null and writes are silently dropped;
 * a later configure replaces the profile for every caller.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.UserProfile;

import kotlin.jvm.internal.Intrinsics;

public final class UserProfilePurchasedProductsGateway implements PurchasedProductsGateway {
    public static final UserProfilePurchasedProductsGateway INSTANCE = new UserProfilePurchasedProductsGateway();
    /**
     * Static, so the profile is shared by all users of INSTANCE; configure must run before
     * purchases can be read or stored.
     */
    private static UserProfile userProfile;

    private UserProfilePurchasedProductsGateway() {}

    @Override public InAppPurchaseDescriptions getPurchasedProducts() {
        UserProfile currentProfile = userProfile;
        return currentProfile != null ? currentProfile.getInAppPurchaseDescriptions() : null;
    }

    @Override public void setPurchasedProducts(InAppPurchaseDescriptions inAppPurchaseDescriptions) {
        UserProfile currentProfile = userProfile;
        if (currentProfile != null) {
            currentProfile.setInAppPurchaseDescriptions(inAppPurchaseDescriptions);
        }
    }

    public final void configure(UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        UserProfilePurchasedProductsGateway.userProfile = userProfile;
    }

    public final boolean isConfigured() {
        return userProfile != null;
    }
}
