/*
 * Reads and writes the distfree token as a TokenGateway backed by a user profile, holding no token
 * itself, so each call reflects the profile's current value.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.UserProfile;

import kotlin.jvm.internal.Intrinsics;

public final class DistFreeTokenGateway implements TokenGateway {
    private final UserProfile userProfile;

    public DistFreeTokenGateway(UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");

        this.userProfile = userProfile;
    }

    @Override public String getToken() {
        return this.userProfile.getDistfreeToken();
    }

    @Override public void setToken(String token) {
        this.userProfile.setDistfreeToken(token);
    }

    public final UserProfile getUserProfile() {
        return this.userProfile;
    }
}
