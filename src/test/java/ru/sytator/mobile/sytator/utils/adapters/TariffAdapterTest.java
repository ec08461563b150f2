package ru.sytator.mobile.sytator.utils.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.TariffDetail;
import ru.sytator.mobile.sytator.ui.camera.settings.SettingsTariffsItemFragment;
import standin.StandInRule;

/**
 * The tariff rows of a camera's settings, bound as the list binds them while it scrolls: only the
 * chosen tariff tells its extra days, and a row keeps nothing of the tariff it showed before.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffAdapterTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void aRowBoundAgainKeepsTheChosenDaysAndShowsNoEarlierTariff() {
        standIn.signIn();
        DevAndGroupsResponse data = StandInRule.devAndGroups().value;
        List<TariffDetail> tariffs = new ArrayList<>(data.tariffs); // Online "2", Archive 7 days, Light
        tariffs.add(new TariffDetail("30", "0", "1.5", "30", "Archive 30 days", "20", 30, "20", "Not offered"));
        List<String> depths = new ArrayList<>();
        TariffAdapter adapter = new TariffAdapter(data.cameras.get(0), tariffs, "7");
        adapter.setListener(new SettingsTariffsItemFragment.OnClickTariffItemListener() {
            public void onClick(int position) {
            }
            public void onChangeDepth(int tariffDepth, double sumForDay) {
                depths.add(tariffDepth + " + " + sumForDay);
            }
            public void activateSendButton(boolean isActivate) {
            }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Light is chosen and one extra day picked on it
        adapter.setSelectedPosition(2);
        TariffAdapter.ViewHolder light = bind(adapter, parent, 2);
        light.depthTariffSpinner.setSelection(1);
        layOut(light);
        assertEquals("1 + 1.5", depths.get(depths.size() - 1));
        // the Online row scrolls into view again
        bind(adapter, parent, 0);
        assertEquals("1 + 1.5", depths.get(depths.size() - 1));

        // the Light row's holder comes back for the tariff that is not offered
        adapter.onBindViewHolder(light, 3);
        assertEquals("", ((TextView) light.itemView.findViewById(R.id.tariff_name)).getText().toString());
        assertEquals("", ((TextView) light.itemView.findViewById(R.id.tariff_price)).getText().toString());
        assertEquals(View.GONE, light.itemView.findViewById(R.id.tariff_info_container).getVisibility());
    }

    private static TariffAdapter.ViewHolder bind(TariffAdapter adapter, FrameLayout parent, int position) {
        TariffAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        layOut(holder);
        return holder;
    }

    /** Lays the row out as the list does, which lets its spinner tell its selection. */
    private static void layOut(TariffAdapter.ViewHolder holder) {
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        holder.itemView.layout(0, 0, 1000, holder.itemView.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
    }
}
