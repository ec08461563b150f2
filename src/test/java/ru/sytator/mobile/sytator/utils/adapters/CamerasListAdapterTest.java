package ru.sytator.mobile.sytator.utils.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import standin.StandInRule;

/**
 * The cameras tab's list: search by name, a group through "groupsFilter" + its name, "" for all;
 * nothing left to show is reported, and with no cameras the one row adds a camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasListAdapterTest {
    /**
     * The rule resets the server, session, preferences and stored alerts before each test, so the
     * camera list always starts the same.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void searchAndGroupFilterTheServersCamerasAndAnEmptyListOffersToAddOne() {
        standIn.signIn();
        List<String> events = new ArrayList<>();
        CamerasListAdapter adapter = new CamerasListAdapter(RuntimeEnvironment.getApplication(), new OnCamerasClickListener() {
            public void onClick(CameraInfo cameraInfo) {
                events.add(cameraInfo.getName());
            }
            public void onLongClick(CameraInfo cameraInfo) {
            }
            public void onAddDeviceClick() {
                events.add("add");
            }
            public void onHasCameras(boolean hasCameras) {
                events.add("has " + hasCameras);
            }
        });
        // The cameras arrive while loading is on, as from a network fetch; once loading ends,
        // three cameras give three rows.
        adapter.setLoading(true);
        adapter.setCameras(StandInRule.devAndGroups().value.cameras);
        adapter.setLoading(false);
        assertEquals(3, adapter.getItemCount());

        // The name search ignores case: "yA" matches only Yard.
        assertEquals("[Yard]", filter(adapter, "yA"));
        // "groupsFilter" followed by a group's name keeps that group's cameras; a name that
        // matches no group leaves no rows at all.
        assertEquals("[Hall]", filter(adapter, "groupsFilterHome"));
        assertEquals("[]", filter(adapter, "groupsFilterNo such group"));
        // The empty query brings back all three in the server's order, and getCameras still
        // returns three after all the filters.
        assertEquals("[Hall, Yard, Gate]", filter(adapter, ""));
        assertEquals(3, adapter.getCameras().size());

        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new GridLayoutManager(RuntimeEnvironment.getApplication(), 2));
        list.setAdapter(adapter);
        // In a two-column grid the preview's width must be a negative layout constant such as
        // MATCH_PARENT, not a fixed pixel size.
        RecyclerView.ViewHolder tile = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(tile, 0);
        assertTrue(tile.itemView.findViewById(R.id.camera_preview).getLayoutParams().width < 0);
        // This tap is what adds "Hall" to events.
        tile.itemView.performClick();

        // With no cameras left, the single row is the add-device row, and its tap gives "add".
        adapter.setCameras(new ArrayList<>());
        assertEquals(1, adapter.getItemCount());
        adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(0))
                .itemView.performClick();
        // The whole sequence is compared at once, so a missing or extra onHasCameras report fails
        // the test as surely as a wrong order.
        assertEquals("[has true, has true, has true, has false, has true, Hall, has true, add]", events.toString());
    }

    /**
     * Runs the adapter's filter and waits for its one publish, which arrives through the main
     * looper. It then binds every row into a fresh holder and collects the shown camera names.
     */
    private static String filter(CamerasListAdapter adapter, String query) {
        int[] published = {0};
        adapter.getFilter().filter(query, count -> published[0]++);
        // await idles the main looper until the filter listener has run once, or fails after ten
        // seconds.
        StandInRule.await(() -> published[0] == 1);
        List<String> names = new ArrayList<>();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.camera_name)).getText().toString());
        }
        return names.toString();
    }
}
