/*
 * Hour entries grouped by day key, encoded through MonthDataSerializer.
 */
package ru.sytator.mobile.sytator.api.pojo

import kotlinx.serialization.Serializable

@Serializable(with = MonthDataSerializer::class)
data class MonthData(
    val days: Map<String, List<HourData>>
)
