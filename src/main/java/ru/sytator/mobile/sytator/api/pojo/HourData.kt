/*
 * A single hour label paired with its numeric timestamp.
 */
package ru.sytator.mobile.sytator.api.pojo

import kotlinx.serialization.Serializable

@Serializable
data class HourData(
    val hour: String,
    val timestamp: Long
)
