package ru.sytator.mobile.sytator.custom.selectedtimepicker

import android.content.Context
import android.widget.LinearLayout
import java.util.TimeZone
import ru.sytator.mobile.sytator.custom.datetimepicker.WheelRow

/**
 * Wheels for one time of startTime's day in timeZone (hour, minute, second), starting at startTime. The listener hears
 * the time when it is set and on every turn of a wheel.
 */
class SelectedTimePicker(context: Context, startTime: Long, timeZone: TimeZone) : LinearLayout(context) {

    interface TimeChangeListener {
        fun onTimeChanged(startData: WheelsData)
    }

    private var listener: TimeChangeListener? = null
    private val row = WheelRow(context, timeZone, startTime, true, ::report)

    init {
        addView(row)
    }

    fun setTimeChangeListener(listener: TimeChangeListener) {
        this.listener = listener
        report()
    }

    private fun report() {
        listener?.onTimeChanged(WheelsData(row.timestamp))
    }
}
