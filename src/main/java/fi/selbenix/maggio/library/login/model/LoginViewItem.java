/*
 * Maps the raw type string to an enum: only the exact, case-sensitive paywall_sign_in gives
 * PAYWALL_SIGN_IN; anything else, including null, gives INVALID.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItem {
    String type;

    public enum Type {
        PAYWALL_SIGN_IN, INVALID
    }

    public Type getType() {
        if ("paywall_sign_in".equals(type)) {
            return Type.PAYWALL_SIGN_IN;
        }
        return Type.INVALID;
    }

    @Override public String toString() {
        return "LoginViewItem{" +
                "type='" + type + '\'' +
                '}';
    }
}
