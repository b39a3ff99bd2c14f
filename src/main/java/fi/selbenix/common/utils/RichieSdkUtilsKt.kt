/*
 * Returns the same string on every call; JvmName gives Java callers RichieSdkUtilsKt as the class
 * to call it on.
 */
@file:JvmName("RichieSdkUtilsKt")

package fi.selbenix.common.utils

import fi.selbenix.common.extensions.ifNotNullOrBlank

fun richieSdkGitCommitHash(): String =
    // A blank value yields "".
    // Keeps at most the first 10 characters; a shorter value is returned whole.
    "c552e696d0e36a58434c81000431bdfc59dc46af".ifNotNullOrBlank()?.take(10) ?: ""
