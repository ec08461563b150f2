/*
 * Shows a SelectedTimePicker wheel view in a dialog, set to the camera's time zone, and reports
 * the chosen timestamp or a tap outside to a DateSelectListener. The picker is built when the
 * dialog is constructed. onCreateView places it in the layout and stores each wheel change in
 * startData, which the OK button passes on. onStart adds a touch listener that treats a press
 * outside the decor view's bounds as an outside click.
 */
package ru.sytator.mobile.sytator.custom.selectedtimepicker

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.util.TimeZone
import ru.sytator.mobile.sytator.R
import ru.sytator.mobile.sytator.api.pojo.CameraInfo
import ru.sytator.mobile.sytator.custom.SYTATORApplication
import ru.sytator.mobile.sytator.custom.selectedtimepicker.utils.DateUtils
import ru.sytator.mobile.sytator.utils.Utils

class SelectedTimePickerDialog(private val context: Context, cameraInfo: CameraInfo, startTime: Long = DateUtils.getCurrentTime(),
                               private val listener: DateSelectListener) : DialogFragment() {

    /**
     * Set only by the picker's time-change callback. The OK handler reads it.
     */
    private lateinit var startData: WheelsData
    /**
     * Looked up from the camera's devcode. It is used both by the picker and by DateUtils.
     */
    private val timeZone: TimeZone = Utils.getCameraTimeZone(cameraInfo.devcode)
    private var dateTimePicker: SelectedTimePicker = SelectedTimePicker(context, startTime, timeZone)

    interface DateSelectListener {
        fun onDateSelected(timestamp: Long)
        fun onOutsideClick()
    }

    // The fragment manager recreates a shown dialog through this after a restore. The caller's
    // listener did not survive, so that copy closes itself in onCreate.
    constructor() : this(SYTATORApplication.getAppContext(), CameraInfo(), listener = object : DateSelectListener {
        override fun onDateSelected(timestamp: Long) {}
        override fun onOutsideClick() {}
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // DateUtils keeps one shared time zone, so it is switched to this camera's zone before the
        // picker is shown.
        DateUtils.setTimeZone(timeZone)
        val view: View = LayoutInflater.from(context).inflate(R.layout.selected_time_picker_layout, container)
        val window = dialog!!.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val wheelContainer = view.findViewById<LinearLayout>(R.id.selected_time_container)
        // Clears whatever the layout put in the container, so the picker is its only child.
        wheelContainer.removeAllViews()
        wheelContainer.addView(dateTimePicker)

        view.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            listener.onDateSelected(startData.timestamp)
            dismiss()
        }

        dateTimePicker.setTimeChangeListener(object : SelectedTimePicker.TimeChangeListener {

            override fun onTimeChanged(startData: WheelsData) {
                this@SelectedTimePickerDialog.startData = startData
            }
        })

        return view
    }

    override fun onStart() {
        super.onStart()
        // used to detect the outside clicks out of dialog
        dialog?.window?.decorView?.let {
            it.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val outsideView = Rect()
                    dialog?.window?.decorView?.getHitRect(outsideView)
                    // A press inside the hit rect is left alone. Only one outside it reports the
                    // outside click and closes the dialog.
                    if (!outsideView.contains(event.x.toInt(), event.y.toInt())) {
                        onOutsideClick()
                        dismiss()
                    }
                }
                // Returning false leaves the touch unconsumed, so the window still handles it
                // normally.
                false
            }
        }


    }

    private fun onOutsideClick() {
        listener.onOutsideClick()
    }

}
