/*
 * Reads a year's JSON object, whose keys are months, by passing each month's object to
 * MonthDataSerializer together with the caller's year and that month's key. It writes months back
 * by encoding each MonthData through the Json instance with MonthData.serializer().
 */
package ru.sytator.mobile.sytator.api.pojo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object YearDataSerializer : KSerializer<YearData> {

    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): YearData {
        // Month objects need the year from the caller, which a Decoder cannot supply.
        throw UnsupportedOperationException("Use deserialize(JsonObject, String) instead")
    }

    // Дополнительный метод для десериализации с параметром year
    fun deserialize(jsonObject: JsonObject, year: String): YearData {
        val months = jsonObject.mapValues { (monthKey, monthJson) ->
            MonthDataSerializer.deserialize(monthJson.jsonObject, year, monthKey)
        }.mapKeys { it.key }
        return YearData(months)
    }

    override fun serialize(encoder: Encoder, value: YearData) {
        require(encoder is JsonEncoder)
        val jsonObject = value.months.mapValues { (_, monthData) ->
            encoder.json.encodeToJsonElement(MonthData.serializer(), monthData)
        }.mapKeys { it.key }.let(::JsonObject)
        encoder.encodeJsonElement(jsonObject)
    }
}
