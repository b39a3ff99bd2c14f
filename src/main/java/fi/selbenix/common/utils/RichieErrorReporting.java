package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

/**
 * Error reporting class.
 *
 * <p>
 * To start using error reporting, call {@link #configure}.
 * </p>
 *
 * <p>
 * Error reports can be sent and breadcrumbs can be added by using any of
 * the following methods:
 * <ul>
 *   <li>{@link #sendErrorReport(Throwable, String, Object)}</li>
 *   <li>{@link #sendErrorReport(String, String, Object)}</li>
 *   <li>{@link #addBreadcrumb(String)}</li>
 * </ul>
 * </p>
 */

public final class RichieErrorReporting implements ErrorReporting
{
	/**
	 * The single instance; the delegate is static, so every caller shares one reporter.
	 */
	public static final RichieErrorReporting INSTANCE = new RichieErrorReporting();

	private static ErrorReporting errorReporter;

	private RichieErrorReporting()
	{
	}

	/**
	 * Only the first configure takes effect. Later calls log a warning and keep the first
	 * reporter.
	 */
	public final void configure(ErrorReporting errorReporter)
	{
		Intrinsics.checkNotNullParameter(errorReporter, "errorReporter");
		if (RichieErrorReporting.errorReporter != null) {
			Log.warn(new Function0() {
				@Override
				public final String invoke()
				{
					return RichieErrorReporting.configure$lambda$0();
				}
			});

		} else {
			RichieErrorReporting.errorReporter = errorReporter;
		}
	}

	private static final String configure$lambda$0()
	{
		return "Error reporter has been set.";
	}

	/**
	 * Sends with no context or extras, so the reporter receives "Context".
	 */
	@Override
	public void sendErrorReport(Throwable throwable)
	{
		Intrinsics.checkNotNullParameter(throwable, "throwable");
		sendErrorReport(throwable, null, null);
	}

	@Override
	public void sendErrorReport(Throwable throwable, String context, Object extras)
	{
		Intrinsics.checkNotNullParameter(throwable, "throwable");
		// Reads the static field once so the null check and the call use the same reporter.
		ErrorReporting errorReporter = RichieErrorReporting.errorReporter;
		// Before configure, reports are dropped with a warning, not queued.
		if (errorReporter == null) {
			Log.warn(new Function0() {
				@Override
				public final String invoke()
				{
					return RichieErrorReporting.sendErrorReport$lambda$1();
				}
			});

			return;
		}
		if (errorReporter != null) {
			// A null context is replaced by "Context"; extras are passed through as given,
			// including null.
			errorReporter.sendErrorReport(throwable, context != null ? context : "Context", extras);
		}
	}

	private static final String sendErrorReport$lambda$1()
	{
		return "Error reporter not set.";
	}

	/**
	 * Sends with no context or extras, so the reporter receives "Context".
	 */
	@Override
	public void sendErrorReport(String message)
	{
		Intrinsics.checkNotNullParameter(message, "message");
		sendErrorReport(message, null, null);
	}

	@Override
	public void sendErrorReport(String message, String context, Object extras)
	{
		Intrinsics.checkNotNullParameter(message, "message");
		ErrorReporting errorReporter = RichieErrorReporting.errorReporter;
		// Before configure, the message is dropped with a warning.
		if (errorReporter == null) {
			Log.warn(new Function0() {
				@Override
				public final String invoke()
				{
					return RichieErrorReporting.sendErrorReport$lambda$2();
				}
			});

			return;
		}
		if (errorReporter != null) {
			errorReporter.sendErrorReport(message, context != null ? context : "Context", extras);
		}
	}

	private static final String sendErrorReport$lambda$2()
	{
		return "Error reporter not set.";
	}

	@Override
	public void addBreadcrumb(final String message)
	{
		Intrinsics.checkNotNullParameter(message, "message");
		// The breadcrumb is logged at debug level even when no reporter is set.
		Log.debug(new Function0() {
			@Override
			public final String invoke()
			{
				return RichieErrorReporting.addBreadcrumb$lambda$3(message);
			}
		});

		ErrorReporting errorReporter = RichieErrorReporting.errorReporter;
		if (errorReporter == null) {
			Log.warn(new Function0() {
				@Override
				public final String invoke()
				{
					return RichieErrorReporting.addBreadcrumb$lambda$4();
				}
			});

			return;
		}
		if (errorReporter != null) {
			errorReporter.addBreadcrumb(message);
		}
	}

	private static final String addBreadcrumb$lambda$3(String $message)
	{
		Intrinsics.checkNotNullParameter($message, "$message");
		return $message;
	}

	private static final String addBreadcrumb$lambda$4()
	{
		return "Error reporter not set.";
	}
}
