/*
 * Draws a time label above a timeline strip in one of two modes chosen by isSelectorScroll. In
 * scroll mode it shows currentTime, in seconds of the day, as HH:mm on a red rounded backing that
 * follows the selector along the strip. Otherwise it shows a centred date-and-time string, and
 * that string's backing is also the tap target. All state arrives through
 * setParametersForDrawUpSelectorTime, which invalidates the view so that onDraw reads the new
 * fields. A tap inside the static backing notifies the listener and, when a listener is set, turns
 * the backing red.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.Utils;

public class UpSelectorTimeView extends View {

    /**
     * Seconds per day, used to map currentTime onto the strip width: 43200 lands at half of
     * timeLineWidth.
     */
    public static int SECONDS_IN_24_HOURS = 86400;

    // UpSelectorTimeview - вьюха, отрисовывающая строку выбранного времени сверху шкалы таймлайна
    // у нее есть два режима: просто показывать текущее время по центру, и
    // показывать время, приаттаченное к подвижному селектору на шкале давней архивных записей

    private int currentTime;
    /**
     * Every scroll-mode draw overwrites this, so the value passed to the setter only lasts until
     * the next draw in that mode.
     */
    public float selectorPositionInPxFromStart;
    /**
     * Subtracted from the position on the strip to turn it into an x coordinate inside this view.
     */
    private float fieldOffset;
    /**
     * Pixel width that stands for a full 24 hours.
     */
    private float timeLineWidth;

    /**
     * getTextBounds fills this before each scroll-mode oval is drawn, and the oval reads its
     * height, so text must be measured before the oval is drawn.
     */
    private final Rect scrollTimeTextRect = new Rect();
    private final RectF scrollTimeOvalBounds = new RectF();

    /**
     * Filled by the static-mode measurement and read by drawOvalForStaticTime for the oval's top
     * edge.
     */
    private final Rect timeTextRect = new Rect();
    /**
     * Written only by drawOvalForStaticTime.
     */
    private final RectF timeOvalBounds = new RectF();

    private boolean isOnline;
    private boolean isSelectorScroll;
    /**
     * Picks the static backing's colour and is set to true by a handled tap.
     */
    private boolean isClickByTime;

    /**
     * Replaced by the caller's instance in the setter, so the field changes made in setCurrentTime
     * happen on that shared object.
     */
    private Calendar calendar;
    private TimeZone timezone;

    /**
     * May be null, and the touch handling checks for that.
     */
    private TimeSeekerListener listener;

    private final Paint scrollTimeTextUpPaint;
    private final Paint scrollTimeOvalPaint;

    private final Paint timeTextPaint;
    private final Paint timeOvalPaint;

    public UpSelectorTimeView(Context context) {
        this(context, null);
    }

    /**
     * Until the setter runs, the view uses the device's default calendar and that calendar's time
     * zone; the text sizes are raw pixels.
     */
    public UpSelectorTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.calendar = Calendar.getInstance();
        this.timezone = this.calendar.getTimeZone();
        this.isClickByTime = false;

        scrollTimeTextUpPaint = new Paint();
        scrollTimeTextUpPaint.setColor(ContextCompat.getColor(context, R.color.white));
        scrollTimeTextUpPaint.setAntiAlias(true);
        scrollTimeTextUpPaint.setStyle(Paint.Style.FILL);
        scrollTimeTextUpPaint.setTextSize(82);

        scrollTimeOvalPaint = new Paint();
        scrollTimeOvalPaint.setColor(ContextCompat.getColor(context, R.color.glaz_red));
        scrollTimeOvalPaint.setStyle(Paint.Style.FILL);
        scrollTimeOvalPaint.setAntiAlias(true);

        timeTextPaint = new Paint();
        timeTextPaint.setColor(ContextCompat.getColor(context, R.color.white));
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setTextSize(36);

        timeOvalPaint = new Paint();
        timeOvalPaint.setColor(ContextCompat.getColor(context, R.color.glaz_red));
        timeOvalPaint.setStyle(Paint.Style.FILL);
        timeOvalPaint.setAntiAlias(true);

    }

    public UpSelectorTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The measured height, not the canvas size, drives vertical placement in both modes.
        float height = getMeasuredHeight();
        drawUpSelectorTime(canvas, height);
    }

    private void drawUpSelectorTime(@NonNull Canvas canvas, float heightCanvas) {
        if (this.isSelectorScroll) {
            // Здесь рисуем время сверху полоски скролла
            String currentTimeText = getHumanReadableTime(currentTime);
            // Position is proportional to the second of the day: timeLineWidth 1440 and
            // currentTime 21600 give 360 px.
            selectorPositionInPxFromStart = timeLineWidth * currentTime / SECONDS_IN_24_HOURS;

            // получаем координаты текста, Rect нужен для высчитывания параметров овала
            scrollTimeTextUpPaint.getTextBounds(currentTimeText, 0, currentTimeText.length(), scrollTimeTextRect);
            // ширина текста, чтобы отцентрировать его по X
            int width = (int) scrollTimeTextUpPaint.measureText(currentTimeText);
            // Y на трети высоты
            float startY = heightCanvas / 3;
            // смещаем X, чтобы отрисовался текст в середине
            int startX = (int) (selectorPositionInPxFromStart - fieldOffset - (width / 2));
            // сначала рисуем овал
            drawOvalForScrollTime(canvas, startX, startY, currentTimeText);
            // теперь поверх него рисуем текст
            canvas.drawText(currentTimeText, startX, startY, scrollTimeTextUpPaint);
        } else {
            // Здесь рисуем время по центру, когда время не скроллится
            setCurrentTime();
            // Today gets the localized today label plus the clock time; any other day gets
            // weekday, day and month.
            SimpleDateFormat sdf;
            // форматирование в зависимости от того, текущий день или нет
            if (Utils.isTodayInTimezone(calendar, timezone)) {
                sdf = new SimpleDateFormat("'" + getResources().getString(R.string.today_text) + "', HH:mm:ss", Locale.getDefault());
            } else {
                sdf = new SimpleDateFormat("EEE, d MMM, HH:mm:ss", Locale.getDefault());
            }
            // Formats in the supplied zone so the output agrees with the calendar that
            // setCurrentTime adjusted.
            sdf.setTimeZone(this.timezone);
            // в режиме онлайн берем системное время, иначе из календаря
            String currentTimeText;
            // Online mode ignores currentTime in the printed text, though the today check above
            // still used the calendar.
            if (this.isOnline) {
                currentTimeText = sdf.format(System.currentTimeMillis());
            } else {
                currentTimeText = sdf.format(calendar.getTime());
            }
            // так как X всегда будет стоять в центре, то сначала берем измеренную ширину
            int w = getMeasuredWidth();
            // затем берем координаты текста, Rect нужен для высчитывания параметров овала
            timeTextPaint.getTextBounds(currentTimeText, 0, currentTimeText.length(), timeTextRect);
            // центрируем для текста и овальной подложки
            int startX = (int) (w / 2 - timeTextPaint.measureText(currentTimeText) / 2F);
            // центрируем Y
            float startY = (heightCanvas / 2) - (timeTextRect.height() / 2F + 10F);
            // отрисовываем овал
            drawOvalForStaticTime(canvas, startX, startY, currentTimeText);
            // поверх овала текст со временем
            canvas.drawText(currentTimeText, startX, startY, timeTextPaint);
        }
    }


    /**
     * Pads the text by 15 px on the left, right and top, and extends 15 px below the baseline; the
     * text bounds height reaches from the baseline up to the top edge.
     */
    private void drawOvalForScrollTime(@NonNull Canvas canvas, int left, float top, String text) {
        // Текст обрамлен овалом
        float right = left + scrollTimeTextUpPaint.measureText(text) + 15;
        float bottom = top + 15;
        top = top - scrollTimeTextRect.height() - 15;
        left = left - 15;
        scrollTimeOvalBounds.set(left, top, right, bottom);
        canvas.drawRoundRect(left, top, right, bottom, 16, 16, scrollTimeOvalPaint);
    }

    /**
     * Pads by 10 px around the text, and the bottom sits 20 px below the baseline.
     */
    private void drawOvalForStaticTime(@NonNull Canvas canvas, int left, float top, String text) {
        float right = left + timeTextPaint.measureText(text) + 10;
        float bottom = top + 20;
        if (this.isSelectorScroll) {
            bottom = top + 10;
        }
        top = top - timeTextRect.height() - 10;
        left = left - 10;
        // These paints keep the colour set here, so the backing stays red on every later draw
        // until a setter call passes isClickByTime false.
        if (this.isClickByTime) {
            timeOvalPaint.setColor(ContextCompat.getColor(getContext(), R.color.glaz_red));
            timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            timeOvalPaint.setColor(ContextCompat.getColor(getContext(), R.color.transparent));
            timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        // Only this oval's bounds are used for hit testing. In scroll mode they keep whatever the
        // last static draw stored, and taps are not tested against them.
        timeOvalBounds.set(left, top, right, bottom);
        canvas.drawRoundRect(left, top, right, bottom, 16, 16, timeOvalPaint);
    }

    /**
     * Formats in GMT+0 so that no zone offset shifts the seconds-of-day value; seconds are
     * dropped, so 3723 becomes "01:02".
     */
    private String getHumanReadableTime(int time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date resultTime = new Date(time * 1000L);
        return simpleDateFormat.format(resultTime);
    }

    /**
     * Stores the references as passed, with no copying, and requests a redraw so the new mode and
     * values show on the next frame.
     */
    public void setParametersForDrawUpSelectorTime(TimeSeekerListener listener,
                                                   Calendar calendar,
                                                   TimeZone timezone,
                                                   boolean isOnline,
                                                   boolean isSelectorScroll,
                                                   boolean isClickByTime,
                                                   int currentTime,
                                                   float selectorPositionInPxFromStart,
                                                   float fieldOffset,
                                                   float timeLineWidth) {
        this.listener = listener;
        this.calendar = calendar;
        this.timezone = timezone;
        this.isOnline = isOnline;
        this.isSelectorScroll = isSelectorScroll;
        this.isClickByTime = isClickByTime;
        this.currentTime = currentTime;
        this.selectorPositionInPxFromStart = selectorPositionInPxFromStart;
        this.fieldOffset = fieldOffset;
        this.timeLineWidth = timeLineWidth;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press is handled; returning false on ACTION_DOWN means the rest of that gesture
        // is not delivered to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (hitTheTimeOval(event)) {
                if (this.listener != null) {
                    this.listener.onClickByTime();
                    // The clicked state is set only when a listener exists, but the view redraws
                    // in either case.
                    this.isClickByTime = true;
                }
                invalidate();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean hitTheTimeOval(@NonNull MotionEvent event) {
        // Taps count only in static mode, since the stored bounds come from the last static draw.
        return !isSelectorScroll && timeOvalBounds.contains(event.getX(), event.getY());
    }

    /**
     * Splits seconds of the day into clock fields, e.g. 45296 gives 12:34:56, after setting the
     * zone so the fields are read in that zone; the date fields keep their values.
     */
    private void setCurrentTime() {
        this.calendar.setTimeZone(this.timezone);
        int hours = this.currentTime / 3600;
        int minutes = (this.currentTime % 3600) / 60;
        int secs = this.currentTime % 60;
        this.calendar.set(Calendar.HOUR_OF_DAY, hours);
        this.calendar.set(Calendar.MINUTE, minutes);
        this.calendar.set(Calendar.SECOND, secs);
    }
}
