/*
 * Holds alarm-time data keyed by year string, with custom JSON handling.
 */
package ru.sytator.mobile.sytator.api.pojo

import kotlinx.serialization.Serializable

@Serializable(with = AlarmTimeResponseSerializer::class)
data class AlarmTimeResponse(
    val years: Map<String, YearData>
)
