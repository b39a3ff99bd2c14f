package fi.selbenix.common.utils;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HandlerExtensionsKt
{
	/**
	 * Entry point for the id-dispatching Runnable; it runs the block directly.
	 */
	public static void invokePostAtTime(Function0 function)
	{
		postAtTime$lambda$1(function);
	}

	/**
	 * Entry point for the id-dispatching Runnable; it runs the block directly.
	 */
	public static void invokePostDelayed(Function0 function)
	{
		postDelayed$lambda$0(function);
	}

	/**
	 * Runs block on the handler's thread at the given uptime. The token lets callers cancel it
	 * with removeCallbacksAndMessages(token).
	 */
	public static final void postAtTime(Handler handler, long uptimeMillis, Object token, final Function0<Unit> block)
	{
		Intrinsics.checkNotNullParameter(handler, "<this>");
		Intrinsics.checkNotNullParameter(token, "token");
		Intrinsics.checkNotNullParameter(block, "block");
		handler.postAtTime(new Runnable() {
			@Override
			public final void run()
			{
				HandlerExtensionsKt.postAtTime$lambda$1(block);
			}
		}, token, uptimeMillis);
	}

	private static final void postAtTime$lambda$1(Function0 $tmp0)
	{
		Intrinsics.checkNotNullParameter($tmp0, "$tmp0");
		$tmp0.invoke();
	}

	/**
	 * delayMillis counts from now, and block runs on the handler's thread.
	 */
	public static final void postDelayed(Handler handler, long delayMillis, final Function0<Unit> block)
	{
		Intrinsics.checkNotNullParameter(handler, "<this>");
		Intrinsics.checkNotNullParameter(block, "block");
		handler.postDelayed(new Runnable() {
			@Override
			public final void run()
			{
				HandlerExtensionsKt.postDelayed$lambda$0(block);
			}
		}, delayMillis);
	}

	private static final void postDelayed$lambda$0(Function0 $tmp0)
	{
		Intrinsics.checkNotNullParameter($tmp0, "$tmp0");
		$tmp0.invoke();
	}

	/**
	 * Posts to the calling thread's Looper. On a thread without one, only a warning is logged and
	 * block never runs.
	 */
	public static final void postDelayed(long delayMillis, Function0<Unit> block)
	{
		Intrinsics.checkNotNullParameter(block, "block");
		Looper looper = Looper.myLooper();
		Unit unit;
		if (looper != null) {
			postDelayed(new Handler(looper), delayMillis, block);
			unit = Unit.INSTANCE;
		} else {
			unit = null;
		}
		if (unit == null) {
			Log.warn(new Function0() {
				@Override
				public final String invoke()
				{
					return HandlerExtensionsKt.postDelayed$lambda$4$lambda$3();
				}
			});

		}
	}

	private static final String postDelayed$lambda$4$lambda$3()
	{
		return "No looper available";
	}
}
