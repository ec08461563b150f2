/*
 * Marks days in a MaterialCalendarView: the calendar asks shouldDecorate about each day it shows
 * and calls decorate for the days in the set, which adds a dot span below the number.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

import ru.sytator.mobile.sytator.utils.AndroidUtils;

/**
 * Puts a blue dot (the colour of the time ruler's record zones) under each calendar day that has
 * an archive recording.
 */
public class CalendarDaysDecorator implements DayViewDecorator {
    private final HashSet<CalendarDay> days;
    private final int color;
    private final int radius;

    public CalendarDaysDecorator(Context context, Collection<CalendarDay> days) {
        // The collection is copied into a HashSet, so each shouldDecorate is a constant-time
        // lookup and later changes to the caller's collection have no effect.
        this.days = new HashSet<>(days);
        this.color = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
        // The radius for 3 dp in pixels, computed once in the constructor.
        this.radius = AndroidUtils.dpToPx(context, 3);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(radius, color));
    }
}
