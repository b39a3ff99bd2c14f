package fi.selbenix.maggio.library.bookshelflist

/** No JWT with a subject is at hand, so no list request can be made. */
class AuthenticationNotFoundException : Exception("No authenticated user for the list API")
