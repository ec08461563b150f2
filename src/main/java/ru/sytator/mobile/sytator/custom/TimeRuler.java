/*
 * Draws a scrollable 24-hour playback timeline and turns touches on it into time and alert
 * selections for a TimeSeekerListener. Seconds of the day map linearly to pixels on a strip
 * timeLineWidth wide, which depends on how many HH:mm labels the scale needs, and fieldOffset
 * shifts that strip under the view. A background TimeThread advances the selector once a second,
 * while gestures either drag the selector or scroll the strip. Taps and drag releases mostly set
 * flags such as isNeedToSend and playForTimestamp; onDraw reads them after painting and makes the
 * matching listener call. currentTime, selectorPositionInPxFromStart and fieldOffset are shared by
 * the UI thread, the TimeThread and the fling animator.
 */
package ru.sytator.mobile.sytator.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * The bottom third of the view is a dark band holding the time labels; the area above it holds
 * grid stripes, alert zones, record zones and the selector bar.
 */
public class TimeRuler extends View {

    /**
     * Denominator of every pixel-to-time conversion: x = seconds * timeLineWidth / 86400, and back
     * the same way.
     */
    public static  int SECONDS_IN_24_HOURS = 60 * 60 * 24;
    public static  int ONE_HOUR = 60 * 60;

    /**
     * Grid stripes are 2 px tall, one every 18 px down the upper area.
     */
    public static int HORIZONTAL_GRID_LINE_SIZE = 2;
    public static double HORIZONTAL_GRID_LINE_STEP = 18.0;

    /**
     * Delay in milliseconds before a held press reports onLongPress.
     */
    private static final long LONG_PRESS_DURATION = 700;

    /**
     * Gap in pixels added after each label; both calculateTimeLineWidth and drawBottomTimeline use
     * it, so label positions and total strip width agree.
     */
    public static final float TIME_SPACE = 45;
    /**
     * Bounds for the seconds between adjacent labels: 15 minutes (96 labels per day) to 3 hours (8
     * labels per day); setScaleResolution clamps to them.
     */
    public static final int MIN_SCALE_RESOLUTION = 15 * 60;
    public static final int MAX_SCALE_RESOLUTION = 180 * 60;
    /**
     * Message code posted to handler to end the strip-scroll state.
     */
    public static final int TIMELINE_SCROLL_ANIMATION_END = 0;

    private RectF gridTimeLineRect = new RectF();
    private RectF alertRect = new RectF();
    private RectF recordRect = new RectF();
    private RectF selectorRect = new RectF();
    private RectF bottomTimeLineRect = new RectF();
    private Rect timeTextRect = new Rect();
    private RectF timeMarkingRect = new RectF();

    private Paint gridTimeLinePaint;
    private Paint selectorPaint;
    private Paint selectorOuterCirclePaint;
    private Paint selectorInnerCirclePaint;
    private Paint alertPaint;
    private Paint recordPaint ;
    private Paint bottomTimeLinePaint;
    private Paint timeTextDownPaint;
    private Paint timeMarkingPaint;

    /**
     * Seconds per label step; a smaller value means more labels and a wider strip, so more zoom.
     */
    private int scaleResolution = MIN_SCALE_RESOLUTION;

    /**
     * Full width of the 24-hour strip in pixels. Example: 96 labels that each measure 75 px give
     * 96 * (75 + 45) = 11520 px, so one second is about 0.133 px.
     */
    private float timeLineWidth;
    /**
     * Selector x measured from the strip's start, not the screen; its screen x is this minus
     * fieldOffset. drawSelector overwrites it from currentTime on every frame.
     */
    public float selectorPositionInPxFromStart;
    /**
     * Set by onDraw to the top of the bottom band; the selector bar runs from y 0 down to here.
     */
    private float selectorHeight;
    /**
     * Selected time as seconds since local midnight; getSelectCurrentTimeStamp pulls values of
     * 86400 or more back into the day.
     */
    private int currentTime;
    /**
     * Index into alerts of the current alert; -1 when none was found.
     */
    private int selectedAlertIndex;

    /**
     * Horizontal scroll of the strip in pixels; scrolling, flinging and calculateViewport keep it
     * between 0 and timeLineWidth minus the view width.
     */
    private float fieldOffset;

    private boolean isOnline;
    private boolean isToday;
    private boolean cameraHaveArchive;

    /**
     * Set by a touch down near the selector and cleared by the following ACTION_UP; while set,
     * scrolls move the selector instead of the strip and long presses are not reported.
     */
    private boolean isSelectorScroll;
    /**
     * True while the strip is scrolled by hand and until 2 s after release; TimeThread keeps
     * counting meanwhile but does not move the selector.
     */
    private boolean isTimeLineScroll;
    /**
     * Asks the next onDraw to make one listener call; playForTimestamp chooses between onTimeSend
     * and onAlertSelect.
     */
    private boolean isNeedToSend;
    private boolean isClickByTime = false;
    private boolean playForTimestamp;
    private boolean isSkips;
    private boolean isHorizontalMode;

    private List<Alert> alerts;
    private boolean isRecordsZonesEnabled = true;
    private List<Integer> recordedHours;
    /**
     * Milliseconds of local midnight of the day given to setCurrentTime; record zones are placed
     * relative to it.
     */
    private long startDayTimestamp;

    /**
     * Set when playNextAlertSection runs past the last alert; onDraw reports it once and clears
     * it.
     */
    private boolean lastAlertWasPlayed;

    /**
     * Supplies the date part for getSelectCurrentTimeStamp, which overwrites only its hour, minute
     * and second.
     */
    private Calendar calendar = Calendar.getInstance();
    private TimeZone timezone = calendar.getTimeZone();
    private TimeSeekerListener timeSeekerListener;
    private UpSelectorTimeView upSelectorTimeView;
    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * Both handlers use the no-argument Handler constructor and so run on the looper of the thread
     * that builds the view.
     */
    private final Handler longPressHandler = new Handler();
    private final TimeThread timeThread;
    private final GestureDetector gestureDetector;
    /**
     * Any message clears isTimeLineScroll, letting TimeThread move the selector again.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            isTimeLineScroll = false;
            return false;
        }
    });

    /**
     * Makes a new calendar in the camera's zone, so the calendar's date also resets to the current
     * moment there, and keeps timezone in step with it.
     */
    public void setTimeZone(CameraInfo cameraInfo){
        calendar = Calendar.getInstance(Utils.getCameraTimeZone(cameraInfo.getDevcode()));
        timezone = calendar.getTimeZone();
    }

    public void setOnTimeSeekerListener(TimeSeekerListener timeSeekerListener) {
        this.timeSeekerListener = timeSeekerListener;
    }

    public void setHasArchive(boolean is){
        cameraHaveArchive = is;
    }

    /**
     * Only a timeline marked as today draws the partial current hour in record zones and can count
     * as online.
     */
    public void setTodayStatus(boolean isToday){
        this.isToday = isToday;
    }

    public TimeRuler(Context context) {
        this(context, null);
    }

    public TimeRuler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Text size comes from the rulerTextSize attribute, 36 px by default. calculateTimeLineWidth
     * measures labels with timeTextDownPaint, so it must run after that paint gets its text size.
     * The TimeThread starts ticking as soon as the view exists.
     */
    public TimeRuler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeRuler, defStyleAttr, 0);
        int textSize = a.getDimensionPixelSize(R.styleable.TimeRuler_rulerTextSize, 36);

        gestureDetector = new GestureDetector(context, new MyGestureListener());

        gridTimeLinePaint = new Paint();
        gridTimeLinePaint.setColor(ContextCompat.getColor(context, R.color.basicColor_100));
        gridTimeLinePaint.setAntiAlias(true);
        gridTimeLinePaint.setStyle(Paint.Style.FILL);

        selectorPaint = new Paint();
        selectorPaint.setColor(ContextCompat.getColor(context, R.color.black));
        selectorPaint.setAntiAlias(true);
        selectorPaint.setStyle(Paint.Style.FILL);

        selectorOuterCirclePaint = new Paint();
        selectorOuterCirclePaint.setColor(ContextCompat.getColor(context, R.color.black));
        selectorOuterCirclePaint.setAntiAlias(true);
        selectorOuterCirclePaint.setStyle(Paint.Style.FILL);

        selectorInnerCirclePaint = new Paint();
        selectorInnerCirclePaint.setColor(ContextCompat.getColor(context, R.color.white));
        selectorInnerCirclePaint.setAntiAlias(true);
        selectorInnerCirclePaint.setStyle(Paint.Style.FILL);

        alertPaint = new Paint();
        alertPaint.setColor(ContextCompat.getColor(context, R.color.glaz_red));
        alertPaint.setAntiAlias(true);
        alertPaint.setStyle(Paint.Style.FILL);

        recordPaint = new Paint();
        recordPaint.setColor(ContextCompat.getColor(context, R.color.blueColorAccentTransparent));
        recordPaint.setAntiAlias(true);
        recordPaint.setStyle(Paint.Style.FILL);

        bottomTimeLinePaint = new Paint();
        bottomTimeLinePaint.setColor(ContextCompat.getColor(context, R.color.glaz_dark_blue));
        bottomTimeLinePaint.setAntiAlias(true);
        bottomTimeLinePaint.setStyle(Paint.Style.FILL);

        timeTextDownPaint = new Paint();
        timeTextDownPaint.setColor(ContextCompat.getColor(context, R.color.white));
        timeTextDownPaint.setAntiAlias(true);
        timeTextDownPaint.setStyle(Paint.Style.FILL);
        timeTextDownPaint.setTextSize(textSize);

        timeMarkingPaint = new Paint();
        timeMarkingPaint.setColor(ContextCompat.getColor(context, R.color.basicColor_100));
        timeMarkingPaint.setAntiAlias(true);
        timeMarkingPaint.setStyle(Paint.Style.FILL);

        calculateTimeLineWidth();

        timeThread = new TimeThread();
        timeThread.start();

        a.recycle();
    }

    /**
     * Advances the playback position once a second in its own pixel counter mOffset and copies it
     * to the selector. It runs off the UI thread, so it redraws through postInvalidate, and its
     * onUpdateTimeStamp listener call is made on this thread too.
     */
    private class TimeThread extends Thread {

        /**
         * Once the loop sees false the thread finishes; setting true afterwards does not restart
         * it.
         */
        private boolean isRun = true;
        private float mOffset;
        /**
         * Multiplier on the pixels added per tick, for faster playback.
         */
        private int speed = 1;

        /**
         * Callers resync mOffset whenever the selector moves for another reason; otherwise the
         * next tick would jump back to the old position.
         */
        public void setNewStartTime(float offset){
            mOffset = offset;
        }

        public void changeSpeed(int newSpeed){
            speed = newSpeed;
        }

        public void enableThread(boolean enable){
            isRun = enable;
        }

        @Override
        public void run() {

            while (isRun) {
                try {
                    TimeUnit.SECONDS.sleep(1);

                    // Pixels per second of the strip times speed. Example: width 11520 and speed 2
                    // give 11520 / 86400 * 2, about 0.267 px per tick.
                    float one_second = timeLineWidth / SECONDS_IN_24_HOURS * speed;

                    mOffset += one_second;

                    // During a strip scroll mOffset still grows, so when the flag clears the
                    // selector lands where playback has reached.
                    if (!isTimeLineScroll){

                        selectorPositionInPxFromStart = mOffset;
                        // Converts the new pixel position to currentTime before reporting the
                        // absolute timestamp.
                        setSelectorTime();
                        updateCurrentTimeInActivity();

                        postInvalidate();
                    }
                } catch (InterruptedException e) {
                    Log.e("TimeRuler", "Error TimeThread", e);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Splits the height so the bottom third is the label band; height 300 gives bottomTop 100 and
     * top 200. The selector is drawn last so it lies over the zones, and only after painting do
     * pending flags turn into listener calls.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float top;
        // getMeasuredHeight() / 3 is integer division, so a height of 301 gives 100.
        float bottomTop = getMeasuredHeight() / 3;
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        top = height - bottomTop;

        selectorHeight = top;

        bottomTimeLineRect.set(0, top, width, height);

        canvas.drawRect(bottomTimeLineRect, bottomTimeLinePaint);

        //draw time
        setParamsForDrawUpSelectorTime();

        //draw bottom time
        drawBottomTimeline(canvas, top, bottomTop);

        //draw small horizontal line for bottom timeline
        drawGridHorizontalLine(canvas, width, top);

        //draw alert zones
        drawAlertsZones(canvas, top);

        //draw record zones
        if (isRecordsZonesEnabled) drawRecordsZones(canvas, top);

        //draw selector
        drawSelector(canvas, 0);

        // Reads currentTime back from the pixel position drawSelector just set; the round trip
        // truncates to whole seconds.
        setSelectorTime();

        if (timeSeekerListener != null) {
            if (isNeedToSend) {
                // Without an archive every request ends in onArchiveEmpty and the frame returns
                // early, so a pending lastAlertWasPlayed waits for a later frame.
                if (!cameraHaveArchive) {
                    //callback
                    timeSeekerListener.onArchiveEmpty();
                    isNeedToSend = false;
                    return;
                }

                // A tap or drag release that chose a plain timestamp: the flag is cleared first so
                // it fires once, then the listener gets the seconds of day, whether that moment is
                // ahead of now today, and the matching alert index.
                if (playForTimestamp){
                    setPlayForTimestamp(false);
                    final boolean isOnlineMode = checkOnline();
                    selectedAlertIndex = getNearestLeftAlertPosition();
                    timeSeekerListener.onTimeSend(currentTime, isOnlineMode, selectedAlertIndex);
                }else {
                    //notify about selected alert
                    if (alerts != null && !alerts.isEmpty() && alerts.size() > selectedAlertIndex && selectedAlertIndex > -1)
                        timeSeekerListener.onAlertSelect(alerts.get(selectedAlertIndex), selectedAlertIndex);
                }

                // Cleared after every branch, so each request yields a single call.
                isNeedToSend = false;
            }

            if (lastAlertWasPlayed){
                timeSeekerListener.lastAlertWasPlayed();
                lastAlertWasPlayed = false;
            }
        }
    }

    /**
     * Draws stripes while i < top / 18; for top 200 that is about 11.1, so i runs 0 to 11 and the
     * last stripe sits at y 198.
     */
    private void drawGridHorizontalLine(Canvas canvas, int width, float top) {

        double countHorizontalLines = (top / HORIZONTAL_GRID_LINE_STEP);

        for (int i = 0; i < countHorizontalLines; i++) {
            int yPosition = (int) (i * HORIZONTAL_GRID_LINE_STEP);
            gridTimeLineRect.set(0, yPosition, width, yPosition + HORIZONTAL_GRID_LINE_SIZE);
            canvas.drawRect(gridTimeLineRect, gridTimeLinePaint);
        }
    }

    public void setUpSelectorTimeView(UpSelectorTimeView upSelectorTimeView){
        this.upSelectorTimeView = upSelectorTimeView;
    }

    /**
     * Hands the companion view what it needs to draw the selector's time above the ruler; nothing
     * happens until setUpSelectorTimeView was called.
     */
    private void setParamsForDrawUpSelectorTime(){

        if (upSelectorTimeView == null) return;

        upSelectorTimeView.setParametersForDrawUpSelectorTime(timeSeekerListener, calendar, timezone,
                isOnline, isSelectorScroll, isClickByTime, currentTime,
                selectorPositionInPxFromStart, fieldOffset, timeLineWidth);
    }

    /**
     * Places the selector from currentTime, not from the dragged pixel value, and writes that
     * position back, so a drag snaps to whole seconds each frame. The bar is 4 px wide; the circle
     * sits at half the bar height with radius selectorHeight / 6, and the white inner circle 4 px
     * smaller leaves a 4 px dark ring, e.g. radii about 33.3 and 29.3 for height 200.
     */
    private void drawSelector(Canvas canvas, float top) {
        float positionFromFieldStart = timeLineWidth * currentTime / SECONDS_IN_24_HOURS;
        selectorPositionInPxFromStart = positionFromFieldStart;
        float selectorStartX = positionFromFieldStart - fieldOffset;

        selectorRect.set(selectorStartX, top, selectorStartX + 4, selectorHeight);

        canvas.drawRect(selectorRect, selectorPaint);

        // 4 / 2 is integer division, giving the 2 px centre of the bar.
        float circleX = selectorStartX + 4 / 2;

        canvas.drawCircle(circleX, selectorHeight / 2, selectorHeight / 6, selectorOuterCirclePaint);
        canvas.drawCircle(circleX, selectorHeight / 2, selectorHeight / 6 - 4, selectorInnerCirclePaint);
    }

    /**
     * Label i shows time i * scaleResolution at x = i * (label width + 45) - fieldOffset, with
     * text centred on that x and a 4 px tick through the upper area and the band's top quarter.
     * pos is rounded up to a label step from the scroll offset, then stepped back once so a label
     * cut at the left edge still draws. Example: step 900, fieldOffset 1200, width 11520: 1200 *
     * 86400 / 11400 is about 9094.7, / 900 about 10.1, ceil 11, so pos 9900, then startI 10 and
     * pos 9000 (02:30).
     */
    private void drawBottomTimeline(Canvas canvas, float top, float bottomTop) {

        int view_width = getMeasuredWidth();

        int pos = (int) Math.ceil((double) (fieldOffset * SECONDS_IN_24_HOURS / (timeLineWidth - 120)) / scaleResolution) * scaleResolution;

        int startI = pos == 0 ? 0 : (pos / scaleResolution) - 1;
        pos = pos == 0 ? 0 : pos - scaleResolution;
        // Allows about 120 px per label and adds two, so enough labels cover the view width.
        int visibleCount = (view_width / (45 + 45 + 30)) + 2;

        for (int i = startI; i < startI + visibleCount; i++) {
            String txt = getHumanReadableTime(pos);
            timeTextDownPaint.getTextBounds(txt, 0, txt.length(), timeTextRect);
            float text_w = timeTextDownPaint.measureText(txt);
            // Baseline that centres the text vertically in the band.
            float text_h = (bottomTop / 2 + top + timeTextRect.height() / 2f);
            float start = (text_w + TIME_SPACE) * i - fieldOffset;
            canvas.drawText(txt, start - text_w / 2, text_h, timeTextDownPaint);
            pos += scaleResolution;

            timeMarkingRect.set(start, 0, start + 4, top);
            canvas.drawRect(timeMarkingRect, gridTimeLinePaint);
            timeMarkingRect.set(start, top, start + 4 , top + (bottomTop / 4));
            canvas.drawRect(timeMarkingRect, timeMarkingPaint);
        }
    }

    /**
     * Day start comes from the first alert's end time in the view's zone; every alert is placed
     * relative to that midnight and filled from half the upper area's height down to the band.
     * Example: an alert from 10:00:00 to 10:00:30 gives 36000 to 36030 s, i.e. x 4800 to 4804 on
     * an 11520 px strip, minus fieldOffset.
     */
    private void drawAlertsZones(Canvas canvas, float top){
        if (alerts != null && !alerts.isEmpty()){
            Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(alerts.get(0).getEndTime());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long startOfDayInSeconds = calendar.getTimeInMillis() / 1000L;
            float startAlertX;
            float endAlertX;

            for (Alert alert : alerts){
                long startTime = alert.getStartTime() / 1000L - startOfDayInSeconds;
                long endTime = alert.getEndTime() / 1000L - startOfDayInSeconds;
                startAlertX = (float) startTime * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
                endAlertX = (float) endTime * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
                alertRect.set(startAlertX , top / 2, endAlertX, top);
                canvas.drawRect(alertRect, alertPaint);
            }
        }
    }

    /**
     * Each recorded hour becomes a full-hour block in the lowest quarter of the upper area, placed
     * relative to startDayTimestamp; hour 13 spans 46800 to 50400 s. Nothing is drawn without an
     * archive or before setHoursOfRecord.
     */
    private void drawRecordsZones(Canvas canvas, float top){

        if (recordedHours != null && cameraHaveArchive){
            for (Integer hour : recordedHours) {
                Calendar calendar = Calendar.getInstance(timezone);
                calendar.setTimeInMillis(startDayTimestamp);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                long startTime = calendar.getTimeInMillis() / 1000L;
                long endTime = startTime + ONE_HOUR;

                startTime = startTime - startDayTimestamp / 1000L;
                endTime = endTime - startDayTimestamp / 1000L;

                float startAlertX = (float) startTime * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
                float endAlertX = (float) endTime * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
                recordRect.set(startAlertX , top / 2 + top / 4, endAlertX, top);
                canvas.drawRect(recordRect, recordPaint);
            }

            // For today the current hour is filled only up to the present minute: at 14:25 it
            // spans 50400 to 51900 s.
            if (isToday){
                Calendar now = Calendar.getInstance(timezone);
                now.setTimeInMillis(System.currentTimeMillis());
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minuteOfHour = now.get(Calendar.MINUTE);
                long seconds = (long) hour * ONE_HOUR + minuteOfHour * 60L;

                float startAlertX = (float) ((long) hour * ONE_HOUR) * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
                float endAlertX = (float) seconds * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
                recordRect.set(startAlertX , top / 2 + top / 4, endAlertX, top);
                canvas.drawRect(recordRect, recordPaint);
            }
        }
    }

    /**
     * Sums measured label width plus the 45 px gap over 86400 / scaleResolution labels, so the
     * strip fits every label with its gap. Integer division drops a partial last step; a step of
     * 1000 s yields 86 labels.
     */
    private void calculateTimeLineWidth() {//в пикселях полный диапазон разрешений временной шкалы 24 часа

        int timeScaleCount = SECONDS_IN_24_HOURS / scaleResolution;
        int pos = 0;

        timeLineWidth = 0;

        for (int i = 0; i < timeScaleCount; i++) {
            String txt = getHumanReadableTime(pos);
            float txt_w = TIME_SPACE + timeTextDownPaint.measureText(txt);
            timeLineWidth = timeLineWidth + txt_w;
            pos += scaleResolution;
        }
    }

    /**
     * Projects currentTime to pixels, resyncs TimeThread so playback continues from there, and
     * picks fieldOffset. right is the largest offset that keeps the view inside the strip. Offline
     * the selector is centred; online it is kept at 90% of the width so the live moment sits near
     * the right edge; either way the offset stays within 0 and right. Example: width 1000,
     * selector at 5000 px, strip 11520 px: offline gives 4500 (screen x 500), online 4100 (screen
     * x 900).
     */
    private void calculateViewport() {

        double right = Math.floor(Math.abs(timeLineWidth)) - getMeasuredWidth();

        float positionFromFieldStart = timeLineWidth * currentTime / SECONDS_IN_24_HOURS;

        selectorPositionInPxFromStart = positionFromFieldStart;

        if (timeThread != null) timeThread.setNewStartTime(positionFromFieldStart);

        float ninety_percent_of_screen_width = getMeasuredWidth() * 90f / 100f;

        if (isOnline) {
            if (selectorPositionInPxFromStart - getMeasuredWidth() / 2f < 0) {
                fieldOffset = 0;
            } else if (selectorPositionInPxFromStart - getMeasuredWidth() / 2f >= right){
                fieldOffset = (float) right;
            } else if (selectorPositionInPxFromStart - ninety_percent_of_screen_width > 0){
                fieldOffset = selectorPositionInPxFromStart - ninety_percent_of_screen_width;
            } else {
                fieldOffset = 0;
            }
        } else {
            if (selectorPositionInPxFromStart - getMeasuredWidth() / 2f < 0) {
                fieldOffset = 0;
            } else if (selectorPositionInPxFromStart - getMeasuredWidth() / 2f >= right){
                fieldOffset = (float) right;
            } else {
                fieldOffset = selectorPositionInPxFromStart - getMeasuredWidth() / 2f;
            }
        }
    }

    /**
     * Clears playForTimestamp so the pending request ends in onAlertSelect. If the selector lies
     * inside an alert that alert is chosen at once; otherwise the closest one is. An alert becomes
     * closest only when both its start and its end distances are no larger than those of the best
     * so far, and on equal distances the later alert wins.
     */
    private void setSelectorToAlert(){//устанавливаем визирку в ровное положение и перепрыгиваем на минимально близкий алерт

        setPlayForTimestamp(false);

        if (alerts == null || alerts.isEmpty())
            return;

        // Midnight of the first alert's end day in the view's zone; positions here are strip
        // pixels without fieldOffset, to compare with selectorPositionInPxFromStart.
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(alerts.get(0).getEndTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int counter = 0;
        float startAlertX;
        float endAlertX;
        float startDifference = Float.MAX_VALUE;
        float endDifference = Float.MAX_VALUE;
        int closestAlertIndex = -1;

        for (Alert alert : alerts){
            long startTime = alert.getStartTime() / 1000L - calendar.getTimeInMillis() / 1000L;
            long endTime = alert.getEndTime() / 1000L - calendar.getTimeInMillis() / 1000L;
            startAlertX = (float) startTime * timeLineWidth / SECONDS_IN_24_HOURS;
            endAlertX = (float) endTime * timeLineWidth / SECONDS_IN_24_HOURS;

            if (Math.abs(selectorPositionInPxFromStart - startAlertX) <= startDifference && Math.abs(selectorPositionInPxFromStart - endAlertX) <= endDifference){
                startDifference = Math.abs(selectorPositionInPxFromStart - startAlertX);
                endDifference = Math.abs(selectorPositionInPxFromStart - endAlertX);
                closestAlertIndex = counter;
            }

            if (selectorPositionInPxFromStart >= startAlertX && selectorPositionInPxFromStart <= endAlertX){
                gotoAlert(counter);
                Log.e("ALERTS", "size: " + alerts.size() + ", index: " + selectedAlertIndex);
                return;
            }

            counter++;
        }

        // Runs only when no alert contains the selector.
        if (closestAlertIndex != -1) gotoAlert(closestAlertIndex);
    }

    /**
     * Formats seconds of day as a clock label; GMT+0 keeps the zone from shifting the value, so
     * 5400 becomes 01:30.
     */
    private String getHumanReadableTime(int timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return simpleDateFormat.format(new Date(timestamp * 1000L));
    }

    /**
     * A null list is ignored and the previous alerts stay; the view is not redrawn here.
     */
    public void setAlerts(List<Alert> alerts){
        if (alerts == null) return;

        this.alerts = alerts;
    }

    public void setPlaybackSpeed(int speed){
        timeThread.changeSpeed(speed);
    }

    /**
     * Passing false ends TimeThread after its current one-second sleep.
     */
    public void setTimeThreadEnable(boolean enable){
        timeThread.enableThread(enable);
    }

    /**
     * Changes only the zone used for conversions; calendar is moved to it the next time
     * getSelectCurrentTimeStamp runs.
     */
    public void setTimezone(TimeZone timezone){
        this.timezone = timezone;
        invalidate();
    }

    /**
     * From index 0 this goes to -1, which gotoAlert ignores, so the selector stays where it was.
     */
    public void playPrevAlertSection() {
        if (selectedAlertIndex >= 0) selectedAlertIndex--;
        gotoAlert(selectedAlertIndex);
    }

    /**
     * The index stops at alerts.size(). Example: with three alerts, index 2 moves to 3, which sets
     * lastAlertWasPlayed and leaves the selector in place since gotoAlert ignores out-of-range
     * positions.
     */
    public void playNextAlertSection() {
        if (alerts == null) return;
        if (selectedAlertIndex < alerts.size()) selectedAlertIndex++;
        if (selectedAlertIndex >= alerts.size()) lastAlertWasPlayed = true;
        gotoAlert(selectedAlertIndex);
    }

    /**
     * A null list or out-of-range position does nothing. Otherwise the view leaves online mode,
     * moves to the time Utils.calculateResultTimestamp gives for the alert's bounds, and asks the
     * next onDraw to report the alert.
     */
    public void gotoAlert(int alertPosition){
        if (alerts != null && alertPosition >= 0 && alertPosition < alerts.size()) {
            selectedAlertIndex = alertPosition;
            isOnline = false;
            Alert alert = alerts.get(alertPosition);
            setCurrentTime(Utils.calculateResultTimestamp(alert.getStartTime(), alert.getEndTime(), timezone));
            isNeedToSend = true;
        }
    }

    /**
     * The largest scroll offset depends on the view width, so the viewport is recomputed on each
     * size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateViewport();
    }

    /**
     * Truncates pixels to whole seconds: 4800 px on an 11520 px strip gives 36000 (10:00:00).
     */
    private void setSelectorTime() {//устанавливаем текущее время в секундах
        currentTime = (int) (selectorPositionInPxFromStart * SECONDS_IN_24_HOURS / timeLineWidth);
    }

    /**
     * Reports absolute milliseconds built by getSelectCurrentTimeStamp; also called from
     * TimeThread.
     */
    private void updateCurrentTimeInActivity() {
        if (timeSeekerListener != null)
            timeSeekerListener.onUpdateTimeStamp(getSelectCurrentTimeStamp());
    }

    /**
     * Switches between the centred and the right-leaning viewport rule.
     */
    public void setOnline(boolean online) {
        this.isOnline = online;
        calculateViewport();
        invalidate();
    }

    /**
     * Clamps to 900..10800 s (600 becomes 900), stores the value, then rebuilds the strip width
     * and the viewport from currentTime, so the selected time stays the same while its pixel
     * position changes.
     */
    public void setScaleResolution(int scaleResolution) {
        if (scaleResolution > MAX_SCALE_RESOLUTION) {
            this.scaleResolution = MAX_SCALE_RESOLUTION;
        } else if (scaleResolution < MIN_SCALE_RESOLUTION) {
            this.scaleResolution = MIN_SCALE_RESOLUTION;
        } else {
            this.scaleResolution = scaleResolution;
        }
        prefController.setTimeRulerScale(this.scaleResolution);
        calculateTimeLineWidth();
        calculateViewport();
        invalidate();
    }

    /**
     * Only this calendar's date matters; its time fields are overwritten by
     * getSelectCurrentTimeStamp.
     */
    public void setCurrentCalendar(Calendar calendar) {
        this.calendar = calendar;
        invalidate();
    }

    /**
     * Reduces a millisecond timestamp to seconds of day in the view's zone: 14:05:09 gives 14 *
     * 3600 + 5 * 60 + 9 = 50709. It also stores that day's midnight for record zones and
     * repositions the viewport, but neither redraws nor changes calendar's date.
     */
    public void setCurrentTime(long timeStamp) {
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTime(new Date(timeStamp));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        this.currentTime = hour * ONE_HOUR + minute * 60 + sec;
        setStartDayTimestamp(timeStamp);
        calculateViewport();
    }

    private void setStartDayTimestamp(long timeStamp) {
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(timeStamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        startDayTimestamp = calendar.getTimeInMillis();
    }

    public void enableRecordsZones(boolean enable){
        this.isRecordsZonesEnabled = enable;
    }

    /**
     * Each entry is an hour of the day and is drawn as one full-hour block.
     */
    public void setHoursOfRecord(List<Integer> recordZones) {//в часах

        recordedHours = recordZones;
        invalidate();
    }

    public void enableClickByTime(boolean enable){
        isClickByTime = enable;
    }

    /**
     * The gesture detector sees each event first and sets the drag or scroll state. A press
     * schedules onLongPress with the current scale after 700 ms unless a selector drag or strip
     * scroll has begun; a press on the selector itself never fires it, because onDown already set
     * isSelectorScroll. Up or cancel removes the pending press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Создаем Runnable для запуска через LONG_PRESS_DURATION
                longPressHandler.postDelayed(() -> {
                    // Проверяем, что пользователь продолжает удержание и что селектор не в режиме перетаскивания
                    if (!isSelectorScroll && !isTimeLineScroll) {
                            // Вызываем событие долгого тапа с масштабом временной шкалы
                            timeSeekerListener.onLongPress(scaleResolution);
                        }
                }, LONG_PRESS_DURATION);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Если пользователь отпускает кнопку/мышь, отменяем долгий тап
                longPressHandler.removeCallbacksAndMessages(null);
                break;
        }

        // Releasing a selector drag decides what the next frame reports: inside an alert with
        // skips off it snaps to that alert, with record zones on it plays at the chosen time,
        // otherwise it jumps to the nearest alert.
        if (event.getAction() == MotionEvent.ACTION_UP){
            if (isSelectorScroll){
                isSelectorScroll = false;
                isNeedToSend = true;

                if (hitTheAlert() && !isSkips){
                    setSelectorToAlert();
                }else if (isRecordsZonesEnabled) {
                    setPlayForTimestamp(true);
                }else {
                    setSelectorToAlert();
                }
            }
            // Ends strip scrolling 2 s after any release; a new scroll removes this pending
            // message so the state lasts through it.
            handler.sendEmptyMessageDelayed(TIMELINE_SCROLL_ANIMATION_END, 2000);
        }

        return result || super.onTouchEvent(event);
    }

    /**
     * True when the selector's strip position lies within any alert's start and end, both ends
     * included.
     */
    private boolean hitTheAlert(){

        if (alerts == null || alerts.isEmpty())
            return false;

        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(alerts.get(0).getEndTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        float startAlertX;
        float endAlertX;
        float startDifference = Float.MAX_VALUE;
        float endDifference = Float.MAX_VALUE;

        for (Alert alert : alerts){
            long startTime = alert.getStartTime() / 1000L - calendar.getTimeInMillis() / 1000L;
            long endTime = alert.getEndTime() / 1000L - calendar.getTimeInMillis() / 1000L;
            startAlertX = (float) startTime * timeLineWidth / SECONDS_IN_24_HOURS;
            endAlertX = (float) endTime * timeLineWidth / SECONDS_IN_24_HOURS;

            if (Math.abs(selectorPositionInPxFromStart - startAlertX) <= startDifference && Math.abs(selectorPositionInPxFromStart - endAlertX) <= endDifference){
                startDifference = Math.abs(selectorPositionInPxFromStart - startAlertX);
                endDifference = Math.abs(selectorPositionInPxFromStart - endAlertX);
            }

            if (selectorPositionInPxFromStart >= startAlertX && selectorPositionInPxFromStart <= endAlertX){
                return true;
            }
        }

        return false;
    }

    /**
     * Uses each alert's detect time instead of its start time as the left edge. Returns the alert
     * containing the selector, else the closest one by the same both-distances rule as
     * setSelectorToAlert, else -1 when there are no alerts.
     */
    private int getNearestLeftAlertPosition(){

        int leftAlertIndex = -1;

        if (alerts == null || alerts.isEmpty())
            return leftAlertIndex;

        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(alerts.get(0).getEndTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int counter = 0;
        float startAlertX;
        float endAlertX;
        float startDifference = Float.MAX_VALUE;
        float endDifference = Float.MAX_VALUE;

        for (Alert alert : alerts){
            long startTime = alert.getDetectTime() / 1000L - calendar.getTimeInMillis() / 1000L;
            long endTime = alert.getEndTime() / 1000L - calendar.getTimeInMillis() / 1000L;
            startAlertX = (float) startTime * timeLineWidth / SECONDS_IN_24_HOURS;
            endAlertX = (float) endTime * timeLineWidth / SECONDS_IN_24_HOURS;

            if (Math.abs(selectorPositionInPxFromStart - startAlertX) <= startDifference && Math.abs(selectorPositionInPxFromStart - endAlertX) <= endDifference){
                startDifference = Math.abs(selectorPositionInPxFromStart - startAlertX);
                endDifference = Math.abs(selectorPositionInPxFromStart - endAlertX);
                leftAlertIndex = counter;
            }

            if (selectorPositionInPxFromStart >= startAlertX && selectorPositionInPxFromStart <= endAlertX){
                return counter;
            }

            counter++;
        }

        return leftAlertIndex;
    }

    /**
     * Resyncs TimeThread to the tapped position. In horizontal mode the listener gets onTimeSend
     * right away; otherwise the same choice as a drag release is made and the result goes out on
     * the next onDraw.
     */
    public void performClickToSelectedTime(){

        if (timeThread != null) timeThread.setNewStartTime(selectorPositionInPxFromStart);

        if (isHorizontalMode){
            setPlayForTimestamp(false);
            final boolean isOnlineMode = checkOnline();
            selectedAlertIndex = getNearestLeftAlertPosition();
            timeSeekerListener.onTimeSend(currentTime, isOnlineMode, selectedAlertIndex);
            return;
        }

        isNeedToSend = true;

        if (hitTheAlert() && !isSkips){
            setSelectorToAlert();
        }else if (isRecordsZonesEnabled) {
            setPlayForTimestamp(true);
        }else {
            setSelectorToAlert();
        }
    }

    public void setSkips(boolean isSkips){
        this.isSkips = isSkips;
    }

    public void setPlayForTimestamp(boolean isSelected){
        this.playForTimestamp = isSelected;
    }

    public void setHorizontalMode(boolean horizontal){
        this.isHorizontalMode = horizontal;
    }

    /**
     * Widens the 4 px selector bar by 40 px on each side, to 84 px, as its touch target.
     */
    private RectF getExtendedSelectorRect() {

        float padding = 40;

        return new RectF(
                selectorRect.left - padding,
                selectorRect.top,
                selectorRect.right + padding,
                selectorRect.bottom
        );
    }

    /**
     * Counts as online only on today's timeline and only when the selected moment is later than
     * now, e.g. selecting 15:00 at 14:30.
     */
    private boolean checkOnline(){

        if (!isToday) return false;

        final long now = Calendar.getInstance(timezone).getTimeInMillis();

        return getSelectCurrentTimeStamp() > now;
    }

    /**
     * Получить метку времени по положению селектора
     * @return время в миллисекундах
     */
    private long getSelectCurrentTimeStamp(){
        // Builds the timestamp from calendar's date and currentTime in the view's zone; it writes
        // to both the shared calendar and currentTime.
        calendar.setTimeZone(timezone);

        // A time of 86400 or more wraps to midnight when the first alert is selected, with the
        // viewport recomputed; otherwise it stops at 23:59:59.
        if (currentTime >= SECONDS_IN_24_HOURS){
            if (selectedAlertIndex == 0){
                currentTime = 0;
                calculateViewport();
            }else {
                currentTime = SECONDS_IN_24_HOURS - 1;
            }
        }

        // Example: 50709 gives hour 14, minute 5, second 9.
        int hour = currentTime / ONE_HOUR;
        int minute = currentTime % ONE_HOUR / 60;
        int sec = currentTime % 60;

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, sec);

        return calendar.getTimeInMillis();
    }

    /**
     * Turns raw gestures into selector drags, taps, strip scrolls and flings.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Only a down inside the widened selector area starts a drag; returning true keeps the
            // detector tracking the rest of the gesture.
            if (getExtendedSelectorRect().contains(e.getX(), e.getY())) {
                isSelectorScroll = true;
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {//переходим к выбранному времени при клике на шкалу времени
            // selectorRect.top is 0 because drawSelector is called with 0, so a tap anywhere in
            // the view's height counts. The tap's screen x plus fieldOffset gives its strip
            // position.
            float top = selectorRect.top;
            float bottom = getMeasuredHeight();

            if (e.getY() >= top && e.getY() <= bottom){
                selectorPositionInPxFromStart = e.getX() + fieldOffset;
                setSelectorTime();
                performClickToSelectedTime();
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // distanceX is the previous x minus the new one, so subtracting it moves the selector
            // with the finger.
            if (isSelectorScroll) {
                selectorPositionInPxFromStart -= distanceX;
                setSelectorTime();

                if (timeThread != null) timeThread.setNewStartTime(selectorPositionInPxFromStart);

            } else {
                // Marks a strip scroll and cancels any pending end message so TimeThread stays
                // paused.
                isTimeLineScroll = true;
                handler.removeMessages(TIMELINE_SCROLL_ANIMATION_END);

                double left = 0;
                double right = Math.floor(Math.abs(timeLineWidth)) - getMeasuredWidth();

                // Moves the strip within 0..right; a step past the left edge snaps to 0, while a
                // step past the right edge is dropped and the offset stays where it was.
                if (fieldOffset + distanceX > left && fieldOffset + distanceX <= right) {
                    fieldOffset += distanceX;
                } else if (fieldOffset + distanceX < left) {
                    fieldOffset = 0;
                }
            }

            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {

            // Flings are ignored during a selector drag.
            if (isSelectorScroll) {
                return true;
            }

            float dx;
            int direction;

            // The distance between the down and up points, not the velocity, sets how far the
            // strip travels: swiping 250 px left from offset 3000 targets 3250.
            if (downEvent.getX() > upEvent.getX()) {//to left
                direction = 1;
                dx = (float) Math.floor(Math.abs(downEvent.getX() - upEvent.getX()));
            } else {//to right
                direction = 2;
                dx = (float) Math.floor(Math.abs(downEvent.getX() - upEvent.getX()));
            }

            double left = 0;
            double right = Math.floor(Math.abs(timeLineWidth)) - getMeasuredWidth();

            float endValue;

            if (direction == 1) {
                endValue = fieldOffset + dx;
            } else {
                endValue = fieldOffset - dx;
            }

            // Clamped to the same 0..right range as scrolling.
            if (endValue < left) {
                endValue = 0;
            } else if (endValue >= right) {
                endValue = (float) right;
            }

            // Animates fieldOffset over 666 ms with strong deceleration, redrawing on each frame.
            ValueAnimator anim;
            anim = ValueAnimator.ofFloat(fieldOffset, endValue);
            anim.setDuration(666);
            anim.setInterpolator(new DecelerateInterpolator(4));
            anim.start();
            anim.addUpdateListener((ValueAnimator animation) -> {
                fieldOffset = (float) animation.getAnimatedValue();
                postInvalidate();
            });

            return true;
        }
    }
}
