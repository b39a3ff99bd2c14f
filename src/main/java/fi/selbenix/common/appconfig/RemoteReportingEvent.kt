package fi.selbenix.common.appconfig

/**
 * An event that a service (e.g. the crash reporter) is about to send; context holds its extra
 * data, usually a Map<String, Any>.
 */
data class RemoteReportingEvent(
    val service: String,
    val message: String,
    val context: Any?,
)
