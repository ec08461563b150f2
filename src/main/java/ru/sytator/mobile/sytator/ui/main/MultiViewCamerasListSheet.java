/*
 * Shows a bottom sheet dialog listing cameras fetched from CamerasRepository, with a shimmering
 * skeleton in place of the rows until the reply or a failure arrives. Item taps and the close
 * button are forwarded to the listener given at construction. The sheet's height comes from
 * containerHeight and is applied when the dialog is shown, so setHeight has to be called before
 * that. An instance made without a listener builds no view and dismisses itself in onCreate.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;
import java.util.Objects;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.adapters.MultiViewCamerasAdapter;

/**
 * Bottom sheet listing cameras. Choosing a camera or pressing close is reported to the listener;
 * the sheet does not dismiss itself, except one made again on a restore (see the no-argument
 * constructor).
 */
public class MultiViewCamerasListSheet extends BottomSheetDialogFragment {

    private MultiViewCamerasAdapter multiViewCamerasAdapter;
    private SkeletonScreen skeletonScreen;
    /**
     * Height in pixels for the sheet container, applied on show; it is 200 unless setHeight
     * changes it, and a value of zero or less keeps the layout's own height.
     */
    private int containerHeight = 200;
    /**
     * Final and set only by the constructors, so a no-argument instance keeps null for good;
     * onCreate and onCreateView check for that null.
     */
    private final OnClickSheetListener listener;
    private final Context context;

    public interface OnClickSheetListener{
        void onClose();
        void onChooseCamera(CameraInfo info);
    }

    public MultiViewCamerasListSheet(Context context, OnClickSheetListener listener){
        this.listener = listener;
        this.context = context;
    }

    /**
     * For the fragment manager, which makes a shown sheet again when the player is restored. The
     * player's context and listener don't survive that, and the player makes a sheet of its own,
     * so this one closes.
     */
    public MultiViewCamerasListSheet(){
        this(null, null);
    }

    public void setHeight(int height){
        this.containerHeight = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No listener means this instance is being dismissed in onCreate, so no view is built and
        // no cameras are requested.
        if (listener == null) return null;
        View view = inflater.inflate(R.layout.multiview_cameras_bottom_sheet, container, false);

        init(view);
        getCameras();

        onCreateAnimation(0, false, 0);

        return view;
    }

    /**
     * Достаем камеры.
     */
    private void getCameras() {
        // The adapter is put into loading mode and the skeleton is shown before the request; both
        // callbacks reset them.
        multiViewCamerasAdapter.setLoading(true);
        if (skeletonScreen != null)
            skeletonScreen.show();
        CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
            @Override
            public void onGetCameras(List<CameraInfo> cameras) {
                // An empty list is shown as such. The adapter check covers a reply that arrives
                // after the view is gone.
                if (multiViewCamerasAdapter != null) {
                    multiViewCamerasAdapter.setCameras(cameras);
                    multiViewCamerasAdapter.setLoading(false);
                    if (skeletonScreen != null)
                        skeletonScreen.hide();
                }
            }

            @Override
            public void onFailed() {
                multiViewCamerasAdapter.setLoading(false);
                if (skeletonScreen != null)
                    skeletonScreen.hide();
            }
        });
    }

    private void init(View view) {
        RecyclerView multiViewCamerasRv = view.findViewById(R.id.multi_view_cameras_rv);
        // Default vertical orientation; the divider below takes the same orientation from this
        // manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        multiViewCamerasRv.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());
        Drawable divider = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.dark_divider_alerts_item);
        // requireNonNull throws if the divider drawable cannot be loaded, rather than passing null
        // to setDrawable.
        dividerItemDecoration.setDrawable(Objects.requireNonNull(divider));
        multiViewCamerasRv.addItemDecoration(dividerItemDecoration);

        // The adapter is stored in the field as it is set, since getCameras and its callbacks work
        // through that field.
        multiViewCamerasRv.setAdapter(multiViewCamerasAdapter = new MultiViewCamerasAdapter(new MultiViewCamerasAdapter.OnItemClickListener() {
            @Override
            public void onClick(CameraInfo cameraInfo) {
                listener.onChooseCamera(cameraInfo);
            }
        }));

        // Skeleton.bind shows the loading layout in place of the adapter's rows right away;
        // getCameras shows it again and hides it when the reply or the failure arrives.
        skeletonScreen = Skeleton.bind(multiViewCamerasRv)
                .adapter(multiViewCamerasAdapter)
                .shimmer(true)
                .angle(20)
                .load(R.layout.multi_view_loading_items)
                .show();

        ImageView btnClose = view.findViewById(R.id.btn_close_multi_view_rv);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClose();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before onCreateDialog builds the dialog, so the theme applies to
        // it.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogThemeMultiView);
        // Made again by the fragment manager, without a listener: no dialog, and the sheet goes.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the sheet are ignored rather than cancelling the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // The height is applied from onShow, once the dialog has its content and
        // design_bottom_sheet can be found.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                setupHeight(bottomSheetDialog);
            }
        });
        return dialog;
    }

    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        if (layoutParams != null) {
            // Example: after setHeight(600) the sheet is 600 pixels tall; after setHeight(0) the
            // existing height in the layout params is kept.
            if (containerHeight > 0) {
                layoutParams.height = containerHeight;
            }
        }
        bottomSheet.setLayoutParams(layoutParams);
    }
}
