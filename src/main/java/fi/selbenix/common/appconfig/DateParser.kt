package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

public class DateParser(
    /**
     * Formats are used in order so we start with primary one. Others are used as fallback.
     */
    val formats: List<DateFormat> = listOf(
        DateFormatFactory.booksJsonDateFormat(),
        DateFormatFactory.readingListDateFormat(),
        DateFormatFactory.millisecondsWithZDateFormat(),
        DateFormatFactory.readingListFallbackDateFormat()
    ),
) : JsonDeserializer<Date> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Date? {
        // A null element throws rather than returning null.
        val dateString = json?.asString ?: throw Exception("could not get date")
        // The first format that parses wins, so order matters. DateFormat.parse need not consume
        // the whole string, so an earlier format can accept a string meant for a later one.
        formats.forEachIndexed { index, dateFormat ->
            val date = try {
                dateFormat.parse(dateString)
            } catch (error: Throwable) {
                // Don't throw an exception here to end up to latest format.
                null
            }

            date?.apply {
                // Index 0 is the primary format; any later match is logged as a fallback.
                if (index > 0) {
                    Log.warn { "Fallback formatter used! Formatter index: $index" }
                }

                return this
            }
        }

        // Reached only when every format fails.
        throw Exception("Could not parse date string: $dateString")
    }
}
