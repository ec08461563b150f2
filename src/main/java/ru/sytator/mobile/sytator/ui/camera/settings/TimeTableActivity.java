/*
 * Builds the slot editor from the "item" extra, which must be present, and the "position" extra.
 * It sets the two 24-hour pickers and adds one checkbox per weekday. Delete is shown only for an
 * existing slot. Save refuses an empty set of days, then returns a new SchedulerItem built from
 * the pickers and checkboxes.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;

/**
 * Edits one slot of the alarm schedule ("item", at "position"; -1 for a new slot). Save returns
 * RESULT_OK with the edited "item" and its "position"; delete returns result code 1 with the
 * "position".
 */
public class TimeTableActivity extends AppCompatActivity {

    /**
     * Has the same value as Activity.RESULT_FIRST_USER, so the caller can tell it apart from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    static final int RESULT_DELETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);
        setTitle(R.string.alarm_scheduler_text);

        SchedulerItem item = getIntent().getParcelableExtra("item");
        int position = getIntent().getIntExtra("position", -1);

        TimePicker startPicker = findViewById(R.id.time_table_start);
        TimePicker endPicker = findViewById(R.id.time_table_end);
        setTime(startPicker, item.getStartTime());
        setTime(endPicker, item.getEndTime());

        LinearLayout daysContainer = findViewById(R.id.time_table_days);
        String[] dayNames = getResources().getStringArray(R.array.scheduler_week_days);
        List<CheckBox> dayBoxes = new ArrayList<>();
        // Day d gets label dayNames[d-1], so the scheduler_week_days array needs at least seven
        // entries, Monday first.
        for (int day = 1; day <= 7; day++) {
            CheckBox dayBox = new CheckBox(this);
            dayBox.setText(dayNames[day - 1]);
            dayBox.setChecked(item.getDays().contains(day));
            daysContainer.addView(dayBox);
            dayBoxes.add(dayBox);
        }

        Button deleteBtn = findViewById(R.id.time_table_delete);
        // A new slot (position -1) has nothing to delete.
        deleteBtn.setVisibility(position == -1 ? View.GONE : View.VISIBLE);
        deleteBtn.setOnClickListener(v -> {
            setResult(RESULT_DELETE, new Intent().putExtra("position", position));
            finish();
        });

        findViewById(R.id.time_table_save).setOnClickListener(v -> {
            List<Integer> days = new ArrayList<>();
            for (int day = 1; day <= 7; day++) {
                // Days are collected in ascending order 1..7, whatever order they were stored in
                // before.
                if (dayBoxes.get(day - 1).isChecked()) days.add(day);
            }
            // A slot without days is not saved, and the activity stays open.
            if (days.isEmpty()) {
                Toast.makeText(this, R.string.time_table_no_days, Toast.LENGTH_SHORT).show();
                return;
            }
            SchedulerItem edited = new SchedulerItem(getTime(startPicker), getTime(endPicker), days);
            setResult(RESULT_OK, new Intent().putExtra("item", edited).putExtra("position", position));
            finish();
        });
    }

    /**
     * Minutes since midnight; the Current* forms also run on API 21-22.
     */
    @SuppressWarnings("deprecation")
    private static void setTime(TimePicker picker, int minutes) {
        picker.setIs24HourView(true);
        // For example, 545 minutes gives 545/60 = 9 and 545%60 = 5, which is 09:05.
        picker.setCurrentHour(minutes / 60);
        picker.setCurrentMinute(minutes % 60);
    }

    @SuppressWarnings("deprecation")
    private static int getTime(TimePicker picker) {
        // Reverses setTime: 9*60+5 gives back 545.
        return picker.getCurrentHour() * 60 + picker.getCurrentMinute();
    }
}
