/*
 * Runs a block at most once, but only once it completes without throwing.
 */
package fi.selbenix.common.utils;

import kotlin.jvm.internal.Intrinsics;

public final class Once
{
	private boolean done;

	public final void run(Runnable block)
	{
		Intrinsics.checkNotNullParameter(block, "block");
		if (!done) {
			block.run();
			done = true;
		}
	}
}
