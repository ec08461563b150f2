/*
 * Edits an alarm schedule: a list of entries, each with a start time, an end time and a list of
 * day numbers. The schedule arrives as a JSON string in the intent and is parsed into
 * mSchedulerItems. That list is shown by SchedulerAdapter next to a DayOfWeekAdapter strip whose
 * selected weekday is passed on to it. Entries are created or edited in TimeTableActivity, and its
 * results replace, append or remove list items. Leaving by back or by the done button serializes
 * the list back into the same JSON shape and sends it with the device code.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SettingsSchedulerActivity extends AppCompatActivity {

    /**
     * Today's weekday is computed in this zone, not the device's.
     */
    private final TimeZone timezone = ClientBuildConfig.SERVICE_TIMEZONE;
    private final PreferencesController prefController = PreferencesController.getInstance();

    private Button schedulerBtn;

    private DayOfWeekAdapter mDayWeekAdapter;
    private SchedulerAdapter mSchedulerAdapter;

    /**
     * mDevcode is sent with the schedule. mScheduler is the raw JSON from the intent, where null
     * or empty means no entries.
     */
    private String mDevcode;
    private String mScheduler;

    private final List<SchedulerItem> mSchedulerItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);

        mDevcode = getIntent().getStringExtra("devcode");
        mScheduler = getIntent().getStringExtra("scheduler");

        toolbarInit();
        // Fills the list before viewInit creates the adapter over it.
        parseScheduler();
        viewInit();
    }

    /**
     * Инициализация toolbar
     */
    private void toolbarInit() {
        TextView titleTv = findViewById(R.id.toolbar_title);
        titleTv.setSelected(true);
        titleTv.setText(R.string.alarm_scheduler_text);

        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView save = findViewById(R.id.toolbar_done);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends, then closes without waiting; the request's outcome goes to an empty
                // callback.
                sendToServer();
                finish();
            }
        });
    }

    private void viewInit() {
        schedulerBtn = findViewById(R.id.scheduler_btn);
        schedulerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSchedulerBtnClick();
            }
        });

        RecyclerView weekRView = findViewById(R.id.rv_week);
        RecyclerView schedulerRView = findViewById(R.id.rv_scheduler);

        schedulerRView.setLayoutManager(new LinearLayoutManager(this));

        mSchedulerAdapter = new SchedulerAdapter(new SchedulerAdapter.OnClick() {
            @Override
            public void onClickListener(int position, SchedulerItem item) {
                // The item's place in mSchedulerItems is looked up here and is the index
                // TimeTableActivity returns for replacement or deletion.
                int index = mSchedulerItems.indexOf(item);
                openSchedulerDialog(index, item);
            }
        }, mSchedulerItems);

        schedulerRView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        schedulerRView.setAdapter(mSchedulerAdapter);

        weekRView.setLayoutManager(new SpanningLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mDayWeekAdapter = new DayOfWeekAdapter(new DayOfWeekAdapter.OnClick() {
            @Override
            public void onClickListener(int position) {
                // Strip positions count from 0, while the scheduler adapter takes day numbers from
                // 1, hence position+1.
                mDayWeekAdapter.setSelected(position);
                mSchedulerAdapter.setSelected(position+1);
            }
        });
        weekRView.setAdapter(mDayWeekAdapter);

        Calendar calendar = Calendar.getInstance(timezone);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Maps Calendar's Sunday=1..Saturday=7 to a Monday-based 0..6. For example, Wednesday (4)
        // becomes 2 and the scheduler gets 3, while Sunday (1) becomes 6 and the scheduler gets 7.
        if (dayOfWeek == Calendar.SUNDAY)
            dayOfWeek = 6; // Sunday case
        else
            dayOfWeek-=2;

        mDayWeekAdapter.setSelected(dayOfWeek);
        mSchedulerAdapter.setSelected(dayOfWeek+1);
    }

    private void parseScheduler() {
        if (mScheduler != null && !mScheduler.isEmpty()) {

            // Expected shape is an array of [start, end, [days...]] arrays; for example,
            // [[0,0,[3]]] yields one item with days [3]. Any other shape throws from the Gson
            // accessors.
            JsonElement rootElement = new JsonParser().parse(mScheduler);
            JsonArray rootArray = rootElement.getAsJsonArray();

            for (JsonElement element : rootArray) {

                JsonArray array = element.getAsJsonArray();

                int startTime = array.get(0).getAsInt();
                int endTime = array.get(1).getAsInt();

                JsonArray childArray = array.get(2).getAsJsonArray();

                List<Integer> days = new ArrayList<>();
                for (int i=0; i<childArray.size(); i++) {
                    days.add(childArray.get(i).getAsInt());
                }

                mSchedulerItems.add(new SchedulerItem(startTime, endTime, days));
            }
        }
    }

    private void openSchedulerDialog(int index, SchedulerItem item) {
        Intent intent = new Intent(this, TimeTableActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("position", index);
        // 4321 is the request code that onActivityResult checks.
        startActivityForResult(intent, 4321);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // RESULT_OK with position -1 means a new entry, which is appended; any other index has its
        // item replaced in place.
        if (resultCode == RESULT_OK && requestCode == 4321) {

            if (data == null) return;

            SchedulerItem item = data.getParcelableExtra("item");
            int index = data.getIntExtra("position", -1);

            if (index != -1) {
                mSchedulerItems.remove(index);
                mSchedulerItems.add(index, item);
            } else {
                mSchedulerItems.add(item);
            }

            mSchedulerAdapter.updateItems(mSchedulerItems);
        }

        // A delete result removes the entry at the returned index; -1 leaves the list as is,
        // though the adapter is still refreshed.
        if (resultCode == TimeTableActivity.RESULT_DELETE && requestCode == 4321) {
            if (data == null) return;

            int index = data.getIntExtra("position", -1);

            if (index >= 0) {
                mSchedulerItems.remove(index);
            }

            mSchedulerAdapter.updateItems(mSchedulerItems);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the same [start, end, [days...]] shape that parseScheduler reads, in list order.
     */
    private void sendToServer() {
        JsonArray jsonArray = new JsonArray();

        for (SchedulerItem item : mSchedulerItems) {
            JsonArray childArray = new JsonArray();

            // start time
            childArray.add(item.getStartTime());
            // stop time
            childArray.add(item.getEndTime());
            // week of days
            JsonArray days = new JsonArray();
            for (Integer day : item.getDays()) {
                days.add(day);
            }
            childArray.add(days);

            jsonArray.add(childArray);
        }
        setScheduler(jsonArray.toString());
    }

    private void setScheduler(String scheduler) {
        MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback =
                new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState state, String data) {

            }
        };
        // The callback is empty, so success or failure of the save is not reported.
        MobileRetrofitService.getInstance().setScheduler(mDevcode, scheduler, callback);
    }

    private void onSchedulerBtnClick() {
        List<Integer> days = new ArrayList<>();
        // A new entry starts at 0 and 0 with only the selected weekday's number; position -1 makes
        // a RESULT_OK reply append it.
        days.add(mDayWeekAdapter.getCurrentDay()+1);
        Intent intent = new Intent(this, TimeTableActivity.class);
        intent.putExtra("item", new SchedulerItem(0,0, days));
        intent.putExtra("position", -1);
        startActivityForResult(intent, 4321);
    }

    @Override
    public void onBackPressed() {
        // Back saves the current list before closing.
        sendToServer();
        super.onBackPressed();
    }
}
