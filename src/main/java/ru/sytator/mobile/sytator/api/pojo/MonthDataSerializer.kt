/*
 * Converts a month's JSON object, keyed by day with arrays of hour strings, into MonthData whose
 * HourData carry epoch-millisecond timestamps computed in the Europe/Moscow zone, and writes it
 * back in that same shape. Reading needs the year and month from the caller, so only the
 * three-argument deserialize works and the Decoder override throws.
 */
package ru.sytator.mobile.sytator.api.pojo

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

// Сериализатор для MonthData
object MonthDataSerializer : KSerializer<MonthData> {

    /**
     * Reuses JsonObject's descriptor, so the shape is declared as a plain JSON object.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): MonthData {
        throw UnsupportedOperationException("Use deserialize(JsonObject, String, String) instead")
    }

    // Дополнительный метод для десериализации с параметрами
    fun deserialize(jsonObject: JsonObject, year: String, month: String): MonthData {
        // Day keys are kept as given, and each element of a day's array must be a JSON primitive
        // whose content is the hour.
        val days = jsonObject.mapValues { (day, hoursJson) ->
            hoursJson.jsonArray.map {
                val hour = it.jsonPrimitive.content
                HourData(hour, createTimestamp(year, month, day, hour))
            }
        }
        return MonthData(days)
    }

    override fun serialize(encoder: Encoder, value: MonthData) {
        // Only JSON output is supported, and only the hour strings are written; timestamps are
        // left out because reading recomputes them.
        require(encoder is JsonEncoder)
        val jsonObject = mapOf(
            *value.days.map { (day, hours) ->
                day to JsonArray(hours.map { JsonPrimitive(it.hour) })
            }.toTypedArray()
        ).let(::JsonObject)
        encoder.encodeJsonElement(jsonObject)
    }

    private fun createTimestamp(year: String, month: String, day: String, hour: String): Long {
        // With month "3", day "7" and hour "9", the format yields "-03-07 T09:00:00" after the
        // year, and replace removes the space so the text matches the pattern below; a non-numeric
        // part throws NumberFormatException from toInt.
        val dateTimeStr = "$year-%02d-%02d T%02d:00:00".format(
            month.toInt(), day.toInt(), hour.toInt()
        ).replace(" ", "")
        return LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
            .atZone(ZoneId.of("Europe/Moscow"))
            .toInstant()
            .toEpochMilli()
    }
}
