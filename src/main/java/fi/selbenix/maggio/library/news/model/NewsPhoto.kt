package fi.selbenix.maggio.library.news.model

/**
 * A photo of an article's gallery, as NewsPhotoParser reads it: url is the feed's remote_url,
 * localName the name the article's HTML asks for it by.
 */
data class NewsPhoto(
    val url: String,
    val caption: String?,
    val localName: String?,
    val publisherRemoteUrl: String?,
    val requiredByHtml: Boolean,
    val analyticsData: String?,
    /** The image may be asked for in the device's size (scale_to_device_dimensions). */
    val canScale: Boolean,
)
