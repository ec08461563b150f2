/*
 * Checks CameraAlertListAdapter with three 30-second alerts at hours 0, 1 and 2 UTC. The top row
 * must show the latest alert, and a tap on it must report that alert's index in the list given to
 * setAlerts. Its delete button hands back the Alert itself, and removeItem shrinks the caller's
 * own list.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;

/**
 * The alert list shows the time ruler's list newest first; a tap must give the ruler's index back,
 * and a deleted alert leaves the list that the ruler draws too.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAlertListAdapterTest {

    @Test
    public void rowsAreNewestFirstAndReportTheRulerIndex() {
        List<Alert> ruler = new ArrayList<>(Arrays.asList(alert(0), alert(1), alert(2)));
        List<Object> clicks = new ArrayList<>();
        CameraAlertListAdapter adapter = new CameraAlertListAdapter(new OnClickEventListener() {
            public void onClick(int position) {
                clicks.add(position);
            }
            public void onDownloadClick(Alert alert) {
                clicks.add(alert);
            }
            public void onDeleteClick(Alert alert) {
                clicks.add(alert);
            }
        });
        // UTC keeps the shown times equal to the stored ones, so hour 2 reads 02:00:00 and its end
        // 30 seconds later reads 02:00:30.
        adapter.setTimezone(TimeZone.getTimeZone("UTC"));
        adapter.setAlerts(ruler);

        CameraAlertListAdapter.ViewHolder top = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(top, 0);
        assertEquals("02:00:00 - 02:00:30", ((TextView) top.itemView.findViewById(R.id.alert_item_time)).getText().toString());
        top.itemView.performClick();
        top.delete.performClick();
        // The row tap reports position 2, not 0, and the delete reports the Alert object; both
        // land in clicks in that order.
        assertEquals(Arrays.asList(2, ruler.get(2)), clicks);

        adapter.removeItem(ruler.get(1));
        assertEquals(2, adapter.getItemCount());
        // After removing the hour-1 alert, ruler itself holds the hour-0 and hour-2 alerts, so the
        // removal reached the list the test passed in.
        assertEquals(Arrays.asList(0L, 2 * 3600_000L), Arrays.asList(ruler.get(0).getStartTime(), ruler.get(1).getStartTime()));
    }

    /**
     * An alert starting the given number of hours past the epoch, in ms, and ending 30 seconds
     * later; hour 2 starts at 7,200,000.
     */
    private static Alert alert(int hour) {
        Alert alert = new Alert();
        alert.setStartTime(hour * 3600_000L);
        alert.setEndTime(hour * 3600_000L + 30_000L);
        return alert;
    }
}
