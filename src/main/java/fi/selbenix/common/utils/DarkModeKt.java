package fi.selbenix.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import kotlin.jvm.internal.Intrinsics;

/**
 * @return Result of (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
 */
public final class DarkModeKt
{
	public static final boolean isDarkModeEnabled(Context context)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		Integer uiMode = null;
		Resources resources = context.getResources();
		if (resources != null) {
			Configuration configuration = resources.getConfiguration();
			if (configuration != null) {
				// 48 is UI_MODE_NIGHT_MASK (0x30) and 32 is UI_MODE_NIGHT_YES (0x20).
				uiMode = Integer.valueOf(configuration.uiMode & 48);
			}
		}
		// Missing resources or configuration count as not dark.
		return uiMode != null && uiMode.intValue() == 32;
	}
}
