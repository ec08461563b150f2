/*
 * Lists tariffs as selectable rows; the chosen row is checked and expands to show its description
 * and a spinner of storage depth options, each priced from the tariff's extra-day cost. Row taps
 * and spinner picks go to the fragment's listener as a row position or as extra days and price.
 * Each is followed by a call that switches the send button on or off. The button is off when the
 * pick matches the user's current tariff, and in the spinner also its current depth.
 * setSelectedPosition moves the choice and rebinds every row.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.TariffDetail;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.camera.settings.SettingsTariffsItemFragment;

public class TariffAdapter extends RecyclerView.Adapter<TariffAdapter.ViewHolder> {
    private final List<TariffDetail> tariffs;
    /**
     * Static, like currentTariffId: shared by every adapter and holder and replaced by each
     * constructor.
     */
    private static CameraInfo cameraInfo;
    private SettingsTariffsItemFragment.OnClickTariffItemListener listener;
    /**
     * Id of the chosen tariff; starts as the id passed in and moves with setSelectedPosition,
     * while currentTariffId keeps the id passed in.
     */
    private String selectedTariffId;
    private static String currentTariffId;
    /**
     * -1 means no row has been picked through setSelectedPosition.
     */
    int selectedPosition = -1;
    /**
     * Extra days offered on top of a tariff's base depth; the leading 0 makes the first spinner
     * entry the base depth itself. The short list below serves tariff "19" only.
     */
    private static final int [] AVAILABLE_EXTRA_DAYS_ALL = { 0,3,7,14,23,53,83,113,143,173,203,233,263,293,323,353};
    private static final int []  AVAILABLE_EXTRA_DAYS_LIGHT = { 0,1,2,3,4 };

    public TariffAdapter(CameraInfo cameraInfo, List<TariffDetail> tariffs, String tariffId) {
        TariffAdapter.cameraInfo = cameraInfo;
        this.tariffs = tariffs;
        this.selectedTariffId = tariffId;
        currentTariffId = tariffId;
    }

    public void setListener(SettingsTariffsItemFragment.OnClickTariffItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_tariff_one_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // This position-based check state is only a default: bind overrides it for active tariffs
        // by comparing ids, and initDepthTariffSpinner then reads the checkbox, so bind must come
        // after it.
        if(selectedPosition != -1 && selectedPosition == position) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.bind(selectedTariffId, tariffs.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return tariffs.size();
    }

    public void setSelectedPosition(int position) {
        // Throws for a position outside the list; the full rebind lets the old row uncheck and
        // collapse while the new one expands.
        selectedTariffId = tariffs.get(position).getTariffId();
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        CheckBox checkBox;
        TextView name;
        TextView price;
        LinearLayout infoContainer;
        Spinner depthTariffSpinner;
        TextView description;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.tariff_checkbox);
            name = itemView.findViewById(R.id.tariff_name);
            price = itemView.findViewById(R.id.tariff_price);
            infoContainer = itemView.findViewById(R.id.tariff_info_container);
            infoContainer.setVisibility(View.GONE);
            depthTariffSpinner = itemView.findViewById(R.id.depth_tariff_spinner);
            description = itemView.findViewById(R.id.tariff_description);
        }

        public void bind(String tariffId, final TariffDetail tariff, final SettingsTariffsItemFragment.OnClickTariffItemListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // The position is read when tapped, not when bound, so it stays right
                        // after items move.
                        listener.onClick(getBindingAdapterPosition());

                        if(tariff.getTariffId().equals(currentTariffId)) {
                            listener.activateSendButton(false);
                        } else {
                            listener.activateSendButton(true);
                        }
                    }
                }
            });

            // Only rows whose getActiveu is "1" get their text, check state and depth spinner set
            // here; other rows are cleared of the tariff a recycled holder showed before.
            if (tariff.getActiveu().equals("1")) {
                boolean isChecked = tariffId.equals(tariff.getTariffId());
                checkBox.setChecked(isChecked);
                name.setText(tariff.getTariffName());
                price.setText(tariff.getTariffCostLength() + " " + SYTATORApplication.getAppContext().getString(R.string.kzt_per_day));
                // Only the checked row shows its container with the description and depth spinner.
                infoContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                description.setText(tariff.getTariffDesc());
                initDepthTariffSpinner(tariff, listener);
            } else {
                name.setText("");
                price.setText("");
                description.setText("");
                infoContainer.setVisibility(View.GONE);
            }
        }

        private void initDepthTariffSpinner(TariffDetail tariff, SettingsTariffsItemFragment.OnClickTariffItemListener listener) {
            // Tariff "2" has no depth choice. A bind of the chosen row reports zero extra days at
            // zero cost; every bind hides the spinner.
            if(!tariff.getTariffId().equals("2")) {
                depthTariffSpinner.setVisibility(View.VISIBLE);
            } else {
                if (checkBox.isChecked()) listener.onChangeDepth(0, 0.0);
                depthTariffSpinner.setVisibility(View.GONE);
                return;
            }

            boolean isTariffCurrentUser = currentTariffId.equals(tariff.getTariffId());

            // Integer division: a limit of 14400 gives depth 10. A non-numeric limit, cost or base
            // depth makes the parse calls throw.
            int depth = (Integer.parseInt(cameraInfo.getDvrLimit())) / 1440;
            int position = 0;
            List<String> spinnerList = new ArrayList<>();
            double extraLimitCost = Double.parseDouble(tariff.getExtraLimitCost());
            int tariffDepth = Integer.parseInt(tariff.getTariffDvrLimit());
            final int []  availableExtraDays;

            if(tariff.getTariffId().equals("19")) {
                availableExtraDays =AVAILABLE_EXTRA_DAYS_LIGHT;
            } else {
                availableExtraDays =AVAILABLE_EXTRA_DAYS_ALL;
            }
            // Example: base depth 7 and extra cost 12.5; day 3 gives limit 10 and price 37.5,
            // labelled "10 дн. + 37.5" plus the per-day string. If the camera's depth is 10, this
            // entry becomes position 1 and, on the current tariff, gets the "(текущий)" mark. With
            // no match, position stays 0.
            for(int i = 0; i < availableExtraDays.length; i++) {
                int day = availableExtraDays[i];
                double price = day * extraLimitCost;
                double roundedPrice = rounded(price);
                int limit = day + tariffDepth;
                String stringValue = (limit + " дн. + " + roundedPrice + " " + SYTATORApplication.getAppContext().getString(R.string.kzt_per_day));
                if(depth == limit) {
                    if(isTariffCurrentUser) {
                        stringValue += " (текущий)";
                    }
                    position = i;
                }
                spinnerList.add(stringValue);
            }

            ArrayAdapter<String> customAdapter = new ArrayAdapter<>(SYTATORApplication.getAppContext(), R.layout.tariff_depth_spinner_item, spinnerList);
            depthTariffSpinner.setAdapter(customAdapter);

            // Only the current tariff opens at the camera's depth; any other tariff opens at entry
            // 0, its base depth.
            if(position < spinnerList.size() && isTariffCurrentUser) {
                depthTariffSpinner.setSelection(position);
            } else {
                depthTariffSpinner.setSelection(0);
            }

            // Entry matching the camera's depth; picking it again on the current tariff switches
            // the send button back off.
            final int currentPosition = position;

            depthTariffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The listener receives the extra days, not the total depth, with the price
                    // rounded the same way as the label.
                    if(i < availableExtraDays.length) {
                        int day = availableExtraDays[i];
                        double price = day * extraLimitCost;
                        double roundedPrice = rounded(price);
                        listener.onChangeDepth(day, roundedPrice);
                    }
                    if(currentPosition == i && tariff.getTariffId().equals(currentTariffId)) {
                        listener.activateSendButton(false);
                    } else {
                        listener.activateSendButton(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            });
        }

        /**
         * Rounds up to one decimal: 12.34 becomes 123.4, ceil gives 124, result 12.4; 37.5 stays
         * 37.5.
         */
        private double rounded(double number){
            double n1 = Math.pow(10, 1);
            // Rounding to a millionth first keeps a binary error of the product, e.g. 3 * 0.1,
            // from adding a tenth.
            double roundedPrice = Math.ceil(Math.round(number * n1 * 1e6) / 1e6) / n1;
            return roundedPrice;
        }
    }
}
