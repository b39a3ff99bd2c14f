/*
 * Checks DebugMode with a debug link whose JWT is signed by a random HS256 key instead of the
 * bundled one. didReceiveJwt accepts only the set link and stores the token in legacy preferences
 * under DebugMode.jwt. setDebugModeIfNeeded then turns on neither the alpha build flag nor
 * disabled certificate pinning.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.security.SecureRandom;
import java.util.Date;

import fi.selbenix.common.AlphaBuildSettings;
import fi.selbenix.common.urldownload.UrlDownloadQueueSettings;
import fi.selbenix.common.utils.AndroidVersionUtils;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugModeTest {
    @Test
    public void aLinkWithATokenNotSignedByTheBundledKeyIsStoredButLeavesDebugModeOff() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = AndroidVersionUtils.legacyPreferences(app);
        // A fresh random 32-byte key on every run, so the token's signature cannot match a fixed
        // key.
        byte[] otherKey = new byte[32];
        new SecureRandom().nextBytes(otherKey);
        // Apart from the key, the claims are well formed: debug_mode true, this app's package id,
        // and an expiry 3,600,000 ms (one hour) ahead. Only the signature can explain the outcome.
        String token = Jwts.builder()
                .claim("debug_mode", true)
                .claim("application_id", app.getPackageName())
                .setExpiration(new Date(System.currentTimeMillis() + 3_600_000))
                .signWith(SignatureAlgorithm.HS256, otherKey)
                .compact();

        // Only the set host counts: a link to other with the same token returns false and is not
        // stored.
        assertFalse(DebugMode.didReceiveJwt(prefs, new Intent(Intent.ACTION_VIEW, Uri.parse("maggio://other?token=" + token))));
        assertTrue(DebugMode.didReceiveJwt(prefs, new Intent(Intent.ACTION_VIEW, Uri.parse("maggio://set?token=" + token))));
        assertEquals(token, prefs.getString("DebugMode.jwt", null));

        DebugMode.INSTANCE.setDebugModeIfNeeded(app, prefs);
        assertFalse(AlphaBuildSettings.INSTANCE.isAlphaBuild());
        assertFalse(UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled());
    }
}
