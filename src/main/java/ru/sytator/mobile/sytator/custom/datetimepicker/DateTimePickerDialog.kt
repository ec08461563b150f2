/*
 * Shows a dialog that hosts a DateTimePicker set to a camera's time zone and returns a chosen time
 * range to the caller. The picker reports each change of its start and end wheels through a
 * callback that stores them in startData and endData. The OK button checks that range in a fixed
 * order and either shows an attention alert, leaving the picker open, or asks for confirmation.
 * Only a confirmed range reaches DateSelectListener, after which both dialogs close.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import ru.sytator.mobile.sytator.R
import ru.sytator.mobile.sytator.api.pojo.CameraInfo
import ru.sytator.mobile.sytator.custom.SYTATORApplication
import ru.sytator.mobile.sytator.custom.datetimepicker.utils.DateUtils
import ru.sytator.mobile.sytator.utils.Utils

class DateTimePickerDialog
    (
    private val context: Context,
    private val cameraInfo: CameraInfo,
    startTime: Long = DateUtils.getCurrentTime(),
    private val listener: DateSelectListener
) : DialogFragment() {

    // 3 × 3,600,000 = 10,800,000 ms, the longest allowed span between start and end.
    private val THREE_HOURS = 3 * (60 * 60 * 1000)
    // Used by the picker, by DateUtils, for the current time in the OK check, and for every date
    // shown in the alerts.
    private val tZ: TimeZone = Utils.getCameraTimeZone(cameraInfo.devcode)
    // Created along with the fragment, so onCreateView attaches this same instance.
    private var dateTimePicker = DateTimePicker(context, startTime, tZ)
    // Set only by the picker's change callback; the OK handler and the confirm dialog read both,
    // so they must be set before OK is pressed.
    private lateinit var startData: WheelsData
    private lateinit var endData: WheelsData

    // The fragment manager recreates a shown dialog through this after a restore. The caller's
    // listener did not survive, so that copy closes itself in onCreate.
    constructor() : this(SYTATORApplication.getAppContext(), CameraInfo(), listener = object : DateSelectListener {
        override fun onDateSelected(startData: WheelsData, endData: WheelsData) {}
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        DateUtils.setTimeZone(tZ)
        val view: View = LayoutInflater.from(context).inflate(R.layout.date_time_picker_layout, container)
        // Clears the default window background so that only the inflated layout is drawn.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<LinearLayout>(R.id.date_time_container).run {
            // Empties the container so that the picker is its only child.
            removeAllViews()
            addView(dateTimePicker)

        }
        view.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            // An absolute instant in epoch milliseconds, compared against the wheel timestamps.
            val currentTime = Calendar.getInstance(tZ).timeInMillis
            // Checks run in order and only the first failure is shown: an empty or reversed range,
            // then an end later than now, then a span over three hours. For example, start 10:00
            // and end 13:30 pass the first two checks but fail the span check, while a span of
            // exactly three hours passes.
            when {
                startData.timestamp >= endData.timestamp -> {
                    showSetStartBeforeEndDialog()
                }
                endData.timestamp > currentTime -> {
                    showSetEndBeforeCurrentTimeDialog(currentTime)
                }
                (endData.timestamp - startData.timestamp) > THREE_HOURS -> {
                    showSetDurationBeforeThreeHours()
                }
                else -> {
                    showConfirmDownloadDialog()
                }
            }
        }
        view.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            this@DateTimePickerDialog.dismiss()
        }
        // Each reported change overwrites both stored ends.
        dateTimePicker.setDateChangeListener(object : DateTimePicker.DateChangeListener {
            override fun onDateChanged(startData: WheelsData, endData: WheelsData) {
                this@DateTimePickerDialog.startData = startData
                this@DateTimePickerDialog.endData = endData
            }
        })
        return view
    }

    // Its OK button only closes this alert, so the picker stays open for correction; the other
    // attention alerts behave the same way.
    private fun showSetStartBeforeEndDialog() {
        val builder = android.app.AlertDialog.Builder(context, R.style.BaseDialogStyle)
        val view = View.inflate(context, R.layout.attention_alert_dialog_view, null)
        builder.setCustomTitle(view)
        val dialog = builder.create()
        view.findViewById<TextView>(R.id.attention_mine_text).setText(R.string.needStartBeforeEndText)
        view.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
    private fun showSetEndBeforeCurrentTimeDialog(currentTime: Long) {
        val builder = android.app.AlertDialog.Builder(context, R.style.BaseDialogStyle)
        val view = View.inflate(context, R.layout.attention_alert_dialog_view, null)
        builder.setCustomTitle(view)
        val dialog = builder.create()
        view.findViewById<TextView>(R.id.attention_mine_text).run {
            // getString here is the fragment's method, since TextView has none; the time is
            // formatted in the camera's zone with the device locale.
            val date = Calendar.getInstance(tZ).apply { timeInMillis = currentTime }.time
            val dateFormat = SimpleDateFormat("y d MMM HH:mm", Locale.getDefault())
            dateFormat.timeZone = tZ
            text = getString(R.string.setEndTimeBeforeCurrentText, dateFormat.format(date))
        }
        view.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
    private fun showSetDurationBeforeThreeHours() {
        val builder = android.app.AlertDialog.Builder(context, R.style.BaseDialogStyle)
        val view = View.inflate(context, R.layout.attention_alert_dialog_view, null)
        builder.setCustomTitle(view)
        val dialog = builder.create()
        view.findViewById<TextView>(R.id.attention_mine_text).setText(R.string.setDurationBeforeThreeHoursText)
        view.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
    private fun showConfirmDownloadDialog() {
        val builder = android.app.AlertDialog.Builder(context, R.style.BaseDialogStyle)
        val view = View.inflate(context, R.layout.yes_no_dialog_for_download, null)
        builder.setCustomTitle(view)
        val dialog = builder.create()
        view.findViewById<TextView>(R.id.mine_text).run {
            val dateFormat = SimpleDateFormat("y d MMM HH:mm", Locale.getDefault())
            dateFormat.timeZone = tZ
            val calendar = Calendar.getInstance(tZ)
            calendar.timeInMillis = startData.timestamp
            val start = dateFormat.format(calendar.time)
            calendar.timeInMillis = endData.timestamp
            val end = dateFormat.format(calendar.time)
            text = getString(R.string.are_you_doing_download_video_by_range_text, cameraInfo.name, start, end)
        }
        view.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            // Cancelling the confirmation also closes the picker dialog without calling the
            // listener.
            dialog.dismiss()
            this@DateTimePickerDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            // The listener runs with the stored start and end before either dialog is dismissed.
            listener.onDateSelected(startData, endData)
            dialog.dismiss()
            this@DateTimePickerDialog.dismiss()
        }
        dialog.show()
    }

    // Receives the range only after it has passed every check and the user has confirmed it.
    interface DateSelectListener {
        fun onDateSelected(startData: WheelsData, endData: WheelsData)
    }
}
