/*
 * Storage behind one nullable property; implementers decide where the token lives.
 */
package fi.selbenix.maggio.library.entitlements

/**
 * Where the entitlements token (the user's JWT) is kept.
 */
interface TokenGateway {
    var token: String?
}
