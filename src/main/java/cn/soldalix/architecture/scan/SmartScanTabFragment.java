/*
 * Hosts two tabs that switch a shared container between the face-scan and QR-scan child fragments,
 * passing the school id to each. A tab click that changes the selection marks both the tab and its
 * first child as selected. It builds a new child fragment, swaps it in and saves the tab index,
 * where "1" means face and "0" means QR. On view creation the saved index picks which tab gets a
 * simulated click, so the last-used scanner opens first.
 */
package cn.soldalix.architecture.scan;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PreferenceUtils.ObjectHelper;

import com.soldalix.SimpleAutowire;

@FragmentName("SmartScanTabFragment")
public class SmartScanTabFragment extends TitleBarFragment implements View.OnClickListener {

    /**
     * Filled from the "school_id" extra that start() puts in the intent.
     */
    @SimpleAutowire("school_id")
    private String mSchoolId;

    protected LinearLayout faceTab;
    protected LinearLayout qrTab;

    private ScanFaceFragment faceFragment;
    private ScanCaptureFragment qrFragment;

    @Override
    protected int popFragment() {
        return R.layout.fragment_smart_scan_tab;
    }

    public static void start(Context context, String schoolId) {
        Intent intent = newNormalIntent(context, SmartScanTabFragment.class);
        intent.putExtra("school_id", schoolId);
        context.startActivity(intent);
    }

    private void styleTab(View view) {
        // Gives the tab a rounded background that uses the link colour when selected and white
        // otherwise. The selected entry is added before the empty-state entry, which matches any
        // state.
        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.setView(view);
        builder.createStateList();
        builder.addState2(new DrawableBuilder.DrawableProvider() {
            @Override
            public Drawable provide() {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setCornerRadius(AppResources.getDimensionPixelOffset(R.dimen.image_cover_radius));
                gradientDrawable.setColor(AppResources.getColor(R.color.link_text));
                return gradientDrawable;
            }
        }, new int[]{android.R.attr.state_selected});
        builder.addState2(new DrawableBuilder.DrawableProvider() {
            @Override
            public Drawable provide() {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setCornerRadius(AppResources.getDimensionPixelOffset(R.dimen.image_cover_radius));
                gradientDrawable.setColor(AppResources.getColor(R.color.white));
                return gradientDrawable;
            }
        }, new int[0]);
        builder.apply();
    }

    private void initTabs() {
        FrameLayout content = (FrameLayout) findViewInRoot(R.id.content_frame);
        faceTab = (LinearLayout) findViewInRoot(R.id.face);
        faceTab.setOnClickListener(this);
        qrTab = (LinearLayout) findViewInRoot(R.id.qr_code);
        qrTab.setOnClickListener(this);
        styleTab(faceTab);
        styleTab(qrTab);
    }

    @Override
    public void onClick(View v) {
        // An already selected tab returns early so its fragment is not rebuilt and the stored
        // preference is not rewritten.
        int id = v.getId();
        String tabIndex;
        switch (id) {
            case R.id.face:
                if (faceTab.isSelected()) {
                    return;
                }
                faceTab.setSelected(true);
                qrTab.setSelected(false);
                faceTab.getChildAt(0) .setSelected(true);
                qrTab.getChildAt(0) .setSelected(false);
                faceFragment = ScanFaceFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("school_id", mSchoolId);
                faceFragment.setArguments(args);
                // commitAllowingStateLoss lets the swap go through even after the host's state has
                // been saved.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content, faceFragment)
                        .commitAllowingStateLoss();
                tabIndex = "1";
                break;
            case R.id.qr_code:
                if (qrTab.isSelected()) {
                    return;
                }
                faceTab.setSelected(false);
                qrTab.setSelected(true);
                faceTab.getChildAt(0).setSelected(false);
                qrTab.getChildAt(0).setSelected(true);
                qrFragment = new ScanCaptureFragment();
                Bundle args1 = new Bundle();
                args1.putString("school_id", mSchoolId);
                args1.putBoolean("scan_result", true);
                qrFragment.setArguments(args1);
                getFragmentManager().beginTransaction()
                        .replace(R.id.content, qrFragment)
                        .commitAllowingStateLoss();
                tabIndex = "0";
                break;
            // Clicks on views other than the two tabs go to the base fragment's handler and store
            // nothing.
            default:
                super.onClick(v);
                return;
        }
        // Runs only after an actual tab switch.
        AppPrefs.setReviewMethod(tabIndex);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTabs();
        String lastScanType = AppPrefs.getReviewMethod();
        // Any stored value other than "0" selects the face tab.
        View tabView = ObjectHelper.safeEquals(lastScanType, "0") ? qrTab : faceTab;
        // Since no tab is selected yet, this click always passes the early-return check, loads the
        // child fragment and saves the same index again.
        tabView.performClick();
    }
}
