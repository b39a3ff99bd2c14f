/*
 * Gson model of one catalog diff step; custom adapters decode the operation type and leave the
 * embedded issue as JSON text, which only add steps read.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class DiffOperation(
    @SerializedName("guid") val uuid: UUID,
    @SerializedName("index") val index: Int,
    @SerializedName("op") @JsonAdapter(DiffOperationTypeParser::class) val operation: DiffOperationType,
    @SerializedName("issue") @JsonAdapter(RawJsonAdapter::class) val issue: String?,
)
