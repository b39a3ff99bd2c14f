/*
 * Failures are Exceptions, so they can be thrown or passed as errors. A given error becomes the
 * exception's cause; TooManyOperations, AuthenticationRequired and BadStatus have no cause.
 */
package fi.selbenix.maggio.library.bookshelflist

/** Why an operation of the list API failed; each names the operation. */
sealed class Failure(val operation: Operation, cause: Throwable? = null) : Exception(cause) {
    class TooManyOperations(operation: Operation) : Failure(operation)
    class Unknown(operation: Operation, val error: Throwable) : Failure(operation, error)
    class AuthenticationRequired(operation: Operation) : Failure(operation)
    class NetworkError(operation: Operation, val error: Throwable) : Failure(operation, error)
    class BadData(operation: Operation, val error: Exception) : Failure(operation, error)
    class BadStatus(operation: Operation, val statusCode: Int) : Failure(operation)
}
