/*
 * Full-screen dialog that shows a live description over a translucent backdrop and closes when the
 * backdrop view is tapped. bindViews reads the description field when the view is bound, so
 * setDescription must be called before that happens. newInstance passes an empty argument bundle,
 * so the text is not restored from arguments.
 */
package cn.soldalix.architecture.live;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 直播描述弹窗界面
 */
public class LiveInfoDialogFragment extends DialogFragment implements View.OnClickListener {


    /**
     * Not written to the arguments bundle; a null value is shown as empty text.
     */
    private String description;

    private void bindViews(View view) {
        View window = view.findViewById(R.id.window);
        // Tapping the root window view reaches onClick, which dismisses the dialog.
        window.setOnClickListener(this);

        TextView desc_tv = (TextView) view.findViewById(R.id.des_tv);
        desc_tv.setText(StringUtils.orEmpty(description));

    }


    public static LiveInfoDialogFragment newInstance() {
        Bundle bundle = new Bundle();
        LiveInfoDialogFragment fragment = new LiveInfoDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    protected void initStyle() {
        // Picks a fullscreen theme without an action bar: the Material variant on API 21 and
        // above, the device default below.
        setStyle(DialogFragment.STYLE_NO_TITLE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.R.style.Theme_Material_NoActionBar_Fullscreen
                : android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    /**
     * 设置描述
     *
     * @param description 描述
     */
    public void setDescription(String description) {
        this.description = description;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.window) {
            // Allowing state loss lets a tap dismiss the dialog even after the host has saved its
            // state, without an IllegalStateException.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is created, to take effect.
        initStyle();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_info_dialog_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Sizing the window in onStart, once the dialog exists, makes it fill the screen,
                // and the transparent_10 color then acts as the dimmed backdrop.
                window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ColorDrawable colorDrawable=new ColorDrawable(AppResources.getColor(R.color.transparent_10));
                window.setBackgroundDrawable(colorDrawable);
            }
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

    }

}
