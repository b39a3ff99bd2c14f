/*
 * Looks up a string key ignoring case, by scanning the key set in the map's iteration order.
 */
package fi.selbenix.common.utils;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class MapExtensionsKt
{
	public static final <T> T getCaseInsensitive(Map<String, ? extends T> map, String key)
	{
		Intrinsics.checkNotNullParameter(map, "<this>");
		Intrinsics.checkNotNullParameter(key, "key");
		Iterator<String> iterator = map.keySet().iterator();
		String matchedKey = null;
		while (iterator.hasNext()) {
			String it = iterator.next();
			if (it != null && it.equalsIgnoreCase(key)) {
				matchedKey = it;
				// The first match wins, so if "Id" and "ID" are both keys, the result depends on
				// iteration order.
				break;
			}
		}
		if (matchedKey != null) {
			return map.get(matchedKey);
		}
		return null;
	}
}
