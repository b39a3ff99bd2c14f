package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName

/**
 * A push topic. One without a name is not shown to the user; autoEnable is its state until the
 * user changes it.
 */
data class PushNotificationTopic(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("auto_enable")
    val autoEnable: Boolean,
)
