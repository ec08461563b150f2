/*
 * One year's data: month keys mapped to their MonthData.
 */
package ru.sytator.mobile.sytator.api.pojo

import kotlinx.serialization.Serializable

@Serializable(with = YearDataSerializer::class)
data class YearData(
    val months: Map<String, MonthData>
)
