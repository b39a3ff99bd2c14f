package fi.selbenix.common.utils;

import fi.selbenix.common.extensions.StringKt;

import kotlin.jvm.internal.Intrinsics;

public final class RichieSdkUtilsKt
{
	public static final String richieSdkGitCommitHash()
	{
		String gitCommitHash;
		// A blank value yields "".
		String gitCommitHash2 = StringKt.ifNotNullOrBlank("c552e696d0e36a58434c81000431bdfc59dc46af");
		if (gitCommitHash2 != null) {
			// Keeps at most the first 10 characters; a shorter value is returned whole.
			String substring = gitCommitHash2.substring(0, gitCommitHash2.length() >= 10 ? 10 : gitCommitHash2.length());
			Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
			gitCommitHash = substring;
		} else {
			gitCommitHash = "";
		}
		return gitCommitHash;
	}
}
