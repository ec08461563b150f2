package ru.sytator.mobile.sytator.custom.datetimepicker

/** A time picked on the wheels of DateTimePicker, as epoch milliseconds. */
data class WheelsData(val timestamp: Long)
