/*
 * Builds the external consent platform whose class is named in a string resource, and returns it
 * only when its id matches the requested one.
 */
package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp
import fi.selbenix.maggio.library.standalone.R
import java.lang.reflect.Constructor

fun externalCmp(
    id: String,
    jsonConfig: String,
    context: Context,
    presentationHelper: CmpPresentationHelper,
): ExternalCmp? {
    val className = context.resources.getString(R.string.m_external_cmp)
    if (className.isBlank()) {
        return null
    }

    // Reflection failures are logged and give null: an unknown class, no (String, Context,
    // CmpPresentationHelper) constructor, a throwing constructor, or a class that is not an
    // ExternalCmp.
    val externalCmp = try {
        val cmpClass = Class.forName(className)
        val constructor: Constructor<*> = cmpClass.getConstructor(
            String::class.java,
            Context::class.java,
            CmpPresentationHelper::class.java
        )
        val instance = constructor.newInstance(jsonConfig, context, presentationHelper)
        val cmp = instance as ExternalCmp
        if (cmp.id != id) {
            return null
        }
        cmp
    } catch (ex: Exception) {
        Log.error(ex)
        return null
    }

    return externalCmp
}
