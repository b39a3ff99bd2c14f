/*
 * Stand-in for the token service of the maker's servers: it signs the JWTs that the stand-in
 * server hands out (web login, entitlements) with a secret of its own (HS256, through jjwt) and
 * checks the ones it is given. A token holds "sub" (the account, when signed in), "entitlements"
 * and an expiry an hour after it was issued.
 */
package standin;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Tokens {
    public static final long LIFETIME_MS = 60 * 60 * 1000L;

    private final byte[] secret = new byte[32];

    public Tokens() {
        new SecureRandom().nextBytes(secret);
    }

    /** A signed token for the account sub (null: not signed in) with these entitlements. */
    public String issue(String sub, Collection<String> entitlements) {
        Date now = new Date();
        return Jwts.builder()
                .setSubject(sub)
                .claim("entitlements", new ArrayList<>(entitlements))
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + LIFETIME_MS))
                .signWith(SignatureAlgorithm.HS256, secret)
                .compact();
    }

    /** The claims of a token this server signed and that has not expired; null for any other. */
    public Claims verify(String token) {
        if (token == null) {
            return null;
        }
        try {
            return Jwts.parser().setSigningKey(secret).parseClaimsJws(token).getBody();
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The "entitlements" claim of verified claims. */
    public static List<String> entitlements(Claims claims) {
        List<String> entitlements = new ArrayList<>();
        Object value = claims.get("entitlements");
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                entitlements.add(String.valueOf(item));
            }
        }
        return entitlements;
    }
}
