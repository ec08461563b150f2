package ru.sytator.mobile.sytator.ui.main

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.prolificinteractive.materialcalendarview.CalendarDay

import java.util.Calendar

import kotlinx.serialization.json.Json

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.sytator.mobile.sytator.api.SytatorRetrofitService
import ru.sytator.mobile.sytator.api.pojo.AlarmTimeResponse
import ru.sytator.mobile.sytator.api.pojo.CameraInfo
import ru.sytator.mobile.sytator.utils.Utils
import ru.sytator.mobile.sytator.utils.pref.PreferencesController

/**
 * The days and hours that have an archive recording, per camera, from v1/stream/nvrmap/{devcode}
 * (decoded by AlarmTimeResponse's serializers). They are kept in memory and fetched again when
 * older than CACHE_TIME (the fetch time is kept in preferences) or after resetCacheTime(). Days
 * and hours are the camera's, in its time zone. Listeners are called on the main thread.
 */
class ActiveDaysManager private constructor() {

    /** devcode -> the start (epoch ms) of every hour with a recording, ascending. */
    private val recordedHours = HashMap<String, List<Long>>()

    fun resetCacheTime() {
        recordedHours.keys.forEach { PreferencesController.getInstance().setLastTimeForGetActiveDays(it, 0) }
    }

    fun getDaysForAllCameras(cameras: List<CameraInfo>) {
        cameras.forEach { load(it) {} }
    }

    /**
     * The day that holds [time]; onFailed when the camera's hours can't be had.
     */
    fun getAvailableDaysWithRecord(cameraInfo: CameraInfo, time: Long, listener: OnGetActiveDayListener) {
        load(cameraInfo) { loaded ->
            if (loaded) listener.onGetCurrentActiveDay(activeDay(cameraInfo, time)) else listener.onFailed()
        }
    }

    /** The days with a recording, oldest first (material-calendarview's months are 0-based). */
    fun getActiveDays(cameraInfo: CameraInfo): Set<CalendarDay> =
        recordedHours[cameraInfo.devcode].orEmpty().mapTo(LinkedHashSet()) { CalendarDay.from(calendar(cameraInfo, it)) }

    fun getFirstActiveCalendarDay(cameraInfo: CameraInfo): CalendarDay =
        getActiveDays(cameraInfo).firstOrNull() ?: CalendarDay.today()

    fun getLastActiveCalendarDay(cameraInfo: CameraInfo): CalendarDay =
        getActiveDays(cameraInfo).lastOrNull() ?: CalendarDay.today()

    fun isSelectDayAvailable(cameraInfo: CameraInfo, date: CalendarDay): Boolean =
        getActiveDays(cameraInfo).contains(date)

    private fun load(cameraInfo: CameraInfo, done: (Boolean) -> Unit) {
        val devcode = cameraInfo.devcode
        val fetched = PreferencesController.getInstance().getLastTimeForGetActiveDays(devcode)
        if (recordedHours.containsKey(devcode) && System.currentTimeMillis() - fetched < CACHE_TIME) {
            done(true)
            return
        }
        SytatorRetrofitService.getInstance().getAlarmsTime(devcode).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val hours = response.body()?.takeIf { response.isSuccessful }?.let { body ->
                    runCatching { decode(body) }.onFailure { Log.e("ActiveDaysManager", devcode, it) }.getOrNull()
                }
                onMain {
                    if (hours != null) {
                        recordedHours[devcode] = hours
                        PreferencesController.getInstance().setLastTimeForGetActiveDays(devcode, System.currentTimeMillis())
                    }
                    done(recordedHours.containsKey(devcode))
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                onMain { done(recordedHours.containsKey(devcode)) }
            }
        })
    }

    private fun decode(body: String): List<Long> =
        Json.decodeFromString(AlarmTimeResponse.serializer(), body).years.values
            .flatMap { it.months.values }
            .flatMap { it.days.values }
            .flatMap { hours -> hours.map { it.timestamp } }
            .sorted()

    private fun activeDay(cameraInfo: CameraInfo, time: Long): ActiveDay {
        val day = calendar(cameraInfo, time)
        val stamps = recordedHours[cameraInfo.devcode].orEmpty().filter {
            val hour = calendar(cameraInfo, it)
            hour.get(Calendar.YEAR) == day.get(Calendar.YEAR) && hour.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
        }
        return ActiveDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH),
            stamps.map { calendar(cameraInfo, it).get(Calendar.HOUR_OF_DAY) }, stamps)
    }

    private fun calendar(cameraInfo: CameraInfo, time: Long): Calendar =
        Calendar.getInstance(Utils.getCameraTimeZone(cameraInfo.devcode)).apply { timeInMillis = time }

    // Retrofit calls back on its own thread off Android.
    private fun onMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

    /**
     * One day of a camera: [month] is 1-based, [hours] (0-23) are those with a recording. A day
     * without any is the default one.
     */
    class ActiveDay(val year: Int, val month: Int, val day: Int, val hours: List<Int>, private val hourStarts: List<Long>) {
        val isDefault: Boolean
            get() = hours.isEmpty()

        /** [time], moved on to the next recording when it falls outside the day's recorded hours. */
        fun getFirstActiveTimestamp(time: Long): Long =
            hourStarts.firstOrNull { it + HOUR > time }?.let { maxOf(it, time) } ?: time
    }

    interface OnGetActiveDayListener {
        fun onGetCurrentActiveDay(activeDay: ActiveDay)
        fun onFailed()
    }

    companion object {
        private const val CACHE_TIME = 10 * 60 * 1000L
        private const val HOUR = 3600 * 1000L
        private var instance: ActiveDaysManager? = null

        fun getInstance(): ActiveDaysManager = instance ?: ActiveDaysManager().also { instance = it }
    }
}
