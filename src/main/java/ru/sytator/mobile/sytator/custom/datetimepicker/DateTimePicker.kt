package ru.sytator.mobile.sytator.custom.datetimepicker

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Wheels for a time range in timeZone: the start row above the end row, each with day, hour and minute.
 * The range starts at startTime and lasts ten minutes, moved back so that it ends by now. The listener
 * hears both times when it is set and on every turn of a wheel.
 */
class DateTimePicker(context: Context, startTime: Long, timeZone: TimeZone) : LinearLayout(context) {

    interface DateChangeListener {
        fun onDateChanged(startData: WheelsData, endData: WheelsData)
    }

    private var listener: DateChangeListener? = null
    private val startRow: WheelRow
    private val endRow: WheelRow

    init {
        orientation = VERTICAL
        val end = minOf(startTime + DEFAULT_RANGE, System.currentTimeMillis())
        startRow = WheelRow(context, timeZone, minOf(startTime, end - DEFAULT_RANGE), false, ::report)
        endRow = WheelRow(context, timeZone, end, false, ::report)
        addView(startRow)
        addView(endRow)
    }

    fun setDateChangeListener(listener: DateChangeListener) {
        this.listener = listener
        report()
    }

    private fun report() {
        listener?.onDateChanged(WheelsData(startRow.timestamp), WheelsData(endRow.timestamp))
    }

    private companion object {
        const val DEFAULT_RANGE = 10 * 60 * 1000L
    }
}

/**
 * One row of NumberPicker wheels in timeZone: day (at least the last 31 days up to today, and the day of
 * time), hour and minute; withinDay, hour, minute and second within the day of time. onChange runs on
 * every turn of a wheel.
 */
internal class WheelRow(context: Context, private val timeZone: TimeZone, time: Long, withinDay: Boolean,
                        private val onChange: () -> Unit) : LinearLayout(context) {
    private val days = ArrayList<Calendar>()
    private val day: NumberPicker?
    private val hour: NumberPicker
    private val minute: NumberPicker
    private val second: NumberPicker?

    init {
        gravity = Gravity.CENTER
        val picked = Calendar.getInstance(timeZone).apply { timeInMillis = time }
        val first = startOfDay(time)
        if (withinDay) {
            days.add(first)
            day = null
        } else {
            val candidate = startOfDay(maxOf(time, System.currentTimeMillis()))
            do {
                days.add(0, candidate.clone() as Calendar)
                candidate.add(Calendar.DAY_OF_MONTH, -1)
            } while (days.size < DAYS || !candidate.before(first))
            val format = SimpleDateFormat("EEE d MMM", Locale.getDefault()).apply { timeZone = this@WheelRow.timeZone }
            day = wheel(days.map { format.format(it.time) }, days.indexOfFirst { it.timeInMillis == first.timeInMillis }, false)
        }
        hour = wheel(numbers(24), picked.get(Calendar.HOUR_OF_DAY), true)
        minute = wheel(numbers(60), picked.get(Calendar.MINUTE), true)
        second = if (withinDay) wheel(numbers(60), picked.get(Calendar.SECOND), true) else null
    }

    val timestamp: Long
        get() = (days[day?.value ?: 0].clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour.value)
            set(Calendar.MINUTE, minute.value)
            set(Calendar.SECOND, second?.value ?: 0)
        }.timeInMillis

    private fun startOfDay(time: Long) = Calendar.getInstance(timeZone).apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun numbers(count: Int) = (0 until count).map { "%02d".format(it) }

    private fun wheel(labels: List<String>, value: Int, wrap: Boolean) = NumberPicker(context).also {
        it.minValue = 0
        it.maxValue = labels.size - 1
        it.displayedValues = labels.toTypedArray()
        it.value = value
        it.wrapSelectorWheel = wrap
        it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        it.setOnValueChangedListener { _, _, _ -> onChange() }
        addView(it)
    }

    private companion object {
        const val DAYS = 31
    }
}
