/*
 * Opens the scheduler for camera c1001 with a schedule passed in as JSON. It adds one slot and
 * deletes another through the slot editor, then checks what the server stores after Done. Each
 * slot is [start minute, end minute, [days]]. The editor is a separate TimeTableActivity; its
 * intent is taken from the scheduler's shadow and its result is handed back by hand, since
 * Robolectric starts no activities on its own.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class SettingsSchedulerActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    @SuppressWarnings("deprecation")
    public void slotsAddedAndDeletedInTheSlotEditorAreSentWithDone() {
        standIn.signIn();
        Intent start = new Intent().putExtra("devcode", "c1001").putExtra("scheduler", "[[60,120,[1,2]],[0,30,[3]]]");
        Activity scheduler = Robolectric.buildActivity(SettingsSchedulerActivity.class, start).setup().get();
        RecyclerView week = scheduler.findViewById(R.id.rv_week);
        RecyclerView slots = scheduler.findViewById(R.id.rv_scheduler);
        // The first day of the week is selected; of the two slots only [60,120,[1,2]] covers it,
        // shown as 01:00 – 02:00 (minutes 60 and 120).
        layout(week).getChildAt(0).performClick();
        assertEquals("01:00 – 02:00", ((TextView) layout(slots).getChildAt(0)).getText().toString());
        assertEquals(1, slots.getChildCount());

        scheduler.findViewById(R.id.scheduler_btn).performClick();
        ShadowActivity shadow = shadowOf(scheduler);
        Intent newSlot = shadow.getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(TimeTableActivity.class, newSlot).setup().get();
        TimePicker from = editor.findViewById(R.id.time_table_start);
        TimePicker to = editor.findViewById(R.id.time_table_end);
        from.setCurrentHour(8);
        to.setCurrentHour(9);
        to.setCurrentMinute(30);
        editor.findViewById(R.id.time_table_save).performClick();
        // Gives the scheduler the editor's result code and intent as its activity result.
        shadow.receiveResult(newSlot, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(2, layout(slots).getChildCount());

        // Tapping the first slot opens the editor on it; deleting it there removes it from both
        // its days, since it is missing from what is sent.
        slots.getChildAt(0).performClick();
        Intent firstSlot = shadow.getNextStartedActivity();
        editor = Robolectric.buildActivity(TimeTableActivity.class, firstSlot).setup().get();
        editor.findViewById(R.id.time_table_delete).performClick();
        shadow.receiveResult(firstSlot, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(1, layout(slots).getChildCount());

        scheduler.findViewById(R.id.toolbar_done).performClick();
        // 08:00 is minute 480 and 09:30 is minute 570; the new slot carries only day 1, the day
        // selected.
        String sent = "[[0,30,[3]],[480,570,[1]]]", stored = null;
        // Polls up to 50 times, since the save may still be under way when the click returns.
        for (int tries = 0; tries < 50 && !sent.equals(stored); tries++) {
            stored = storedSchedule();
        }
        assertEquals(sent, stored);
    }

    /** The schedule as the server hands it back; asked again while the save may still be on its way. */
    private static String storedSchedule() {
        String info = StandInRule.<String>call(done ->
                MobileRetrofitService.getInstance().getSchedulerInfo("c1001", done::accept)).value;
        // The schedule is the string under success.time_scheduler_alarm in the server's answer.
        return JsonParser.parseString(info).getAsJsonObject().getAsJsonObject("success")
                .get("time_scheduler_alarm").getAsString();
    }

    /** Lays the list out (no frames are drawn here), so its rows are its children. */
    private static RecyclerView layout(RecyclerView list) {
        list.layout(0, 0, 1000, 2000);
        return list;
    }
}
