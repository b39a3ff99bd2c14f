/*
 * Models the outcomes of parsing a universal link: an article id, an edition with a page, a
 * section tab id, a section front given as a path plus query parameters, or None. Only
 * SectionFrontUrl is Parcelable. It writes its path, the parameter count and then each key and
 * value, and CREATOR reads them back in that same order.
 */
package fi.selbenix.maggio.library.util

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

sealed class UniversalLinkParserResult {
    class Article(val id: String) : UniversalLinkParserResult()
    class Edition(val id: String, val page: Int) : UniversalLinkParserResult()
    class SectionFront(val tabId: String) : UniversalLinkParserResult()
    class SectionFrontUrl(val path: String, val params: Map<String, Any>) : UniversalLinkParserResult(), Parcelable {
        @Suppress("UndocumentedPublicFunction")
        fun urlWithBase(base: String?): String {
            // With a base, path is appended as already-encoded segments after the base path.
            // Without one, path itself is parsed as the URI, so any query already in it is kept
            // and params follow it. In both cases each param becomes a query pair built from
            // value.toString().
            return if (base != null) {
                Uri.parse(base).buildUpon().apply {
                    appendEncodedPath(path)
                    params.forEach { (key, value) ->
                        appendQueryParameter(key, value.toString())
                    }
                }.build().toString()
            } else {
                Uri.parse(path).buildUpon().apply {
                    params.forEach { (key, value) ->
                        appendQueryParameter(key, value.toString())
                    }
                }.build().toString()
            }
        }

        @Suppress("UndocumentedPublicFunction")
        override fun describeContents() = 0

        @Suppress("UndocumentedPublicFunction")
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(path)
            // The count tells createFromParcel how many key/value pairs follow.
            out.writeInt(params.size)
            params.forEach { (key, value) ->
                out.writeString(key)
                out.writeValue(value)
            }
        }

        companion object CREATOR : Parcelable.Creator<SectionFrontUrl> {
            @SuppressWarnings("PMD.UnusedPrivateMethod")
            @Suppress("UndocumentedPublicFunction")
            override fun createFromParcel(parcel: Parcel): SectionFrontUrl {
                val path = parcel.readString()
                val size = parcel.readInt()
                // LinkedHashMap keeps params in the written order, so urlWithBase rebuilds the
                // query in the same sequence; a null path read back makes path!! throw.
                val params = LinkedHashMap<String?, Any?>(size)
                repeat(size) {
                    @Suppress("DEPRECATION")
                    params[parcel.readString()] = parcel.readValue(SectionFrontUrl::class.java.classLoader)
                }
                @Suppress("UNCHECKED_CAST")
                return SectionFrontUrl(path!!, params as Map<String, Any>)
            }

            @Suppress("UndocumentedPublicFunction")
            override fun newArray(size: Int) = arrayOfNulls<SectionFrontUrl>(size)
        }
    }
    object None : UniversalLinkParserResult()
}
