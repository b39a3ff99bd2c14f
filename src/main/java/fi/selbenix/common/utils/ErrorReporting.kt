/*
 * Each report is a Throwable or a message, optionally with group and data, both nullable;
 * RichieErrorReporting implements this and forwards every call to another implementation.
 */
package fi.selbenix.common.utils

/**
 * Sends error reports and breadcrumbs to a crash reporting service. group names the kind of
 * report and data holds its extra information.
 */
interface ErrorReporting {
    fun sendErrorReport(throwable: Throwable)

    fun sendErrorReport(throwable: Throwable, group: String?, data: Any?)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, group: String?, data: Any?)

    fun addBreadcrumb(message: String)
}
