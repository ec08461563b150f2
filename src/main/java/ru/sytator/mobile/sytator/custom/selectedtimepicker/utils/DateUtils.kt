package ru.sytator.mobile.sytator.custom.selectedtimepicker.utils

import java.util.Calendar
import java.util.TimeZone

/** The time zone the time picker's dialog works in (the camera's), and the current time in it. */
object DateUtils {
    private var timeZone: TimeZone = TimeZone.getDefault()

    fun setTimeZone(timeZone: TimeZone) {
        this.timeZone = timeZone
    }

    fun getCurrentTime(): Long = Calendar.getInstance(timeZone).timeInMillis
}
