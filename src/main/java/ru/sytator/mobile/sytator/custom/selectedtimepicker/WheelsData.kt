package ru.sytator.mobile.sytator.custom.selectedtimepicker

/** A time picked on the wheels of SelectedTimePicker, as epoch milliseconds. */
data class WheelsData(val timestamp: Long)
