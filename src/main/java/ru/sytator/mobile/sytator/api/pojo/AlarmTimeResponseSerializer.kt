/*
 * Converts AlarmTimeResponse to and from a JSON object whose keys are years and whose values hold
 * each year's data.
 */
package ru.sytator.mobile.sytator.api.pojo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object AlarmTimeResponseSerializer : KSerializer<AlarmTimeResponse> {
    /**
     * Reuses JsonObject's descriptor because the data is handled as a raw JSON object.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): AlarmTimeResponse {
        // Works only with the Json format, and any other decoder fails here.
        require(decoder is JsonDecoder)

        val jsonObject = decoder.decodeJsonElement().jsonObject

        // Each year key goes to YearDataSerializer with its value, and a value that is not a JSON
        // object throws.
        val years = jsonObject.entries
            .map { (yearKey, yearValue) ->
                yearKey to YearDataSerializer.deserialize(
                    yearValue.jsonObject,
                    yearKey
                )
            }
            .toMap()

        return AlarmTimeResponse(years = years)
    }

    override fun serialize(encoder: Encoder, value: AlarmTimeResponse) {
        require(encoder is JsonEncoder)

        // Each YearData is encoded using the encoder's own Json configuration.
        val jsonObject = JsonObject(
            value.years.mapValues { (_, yearData) ->
                encoder.json.encodeToJsonElement(YearData.serializer(), yearData)
            }
        )

        encoder.encodeJsonElement(jsonObject)
    }
}
