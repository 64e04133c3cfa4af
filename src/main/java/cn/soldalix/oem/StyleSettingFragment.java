/*
 * Home-screen style settings with a workspace toggle. The four style checkboxes act as one choice,
 * saved through UserPrefsCache.saveStyle as 0 to 3. The workspace checkbox saves 1 or 0. Tapping a
 * preview image opens an image viewer over four larger images at that position. If any checkbox
 * changed, a "style_change" broadcast is sent when the view is destroyed.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 首页风格设置
 */
@FragmentName("StyleSettingFragment")
public class StyleSettingFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Built on the first preview tap and reused afterwards.
     */
    private ArrayList<ViewImage> styleImages;
    private CheckBox workSpaceCheck;
    private CheckBox styleOneCheck;
    private CheckBox styleTwoCheck;
    private CheckBox styleThreeCheck;
    private CheckBox styleFourCheck;

    /**
     * Set by every checkbox change; it decides whether onDestroyView broadcasts.
     */
    private boolean styleChanged;

    @Override
    protected int popFragment() {
        return R.layout.style_setting_item;
    }

    private ViewImage createStyleImage(int id) {
        ViewImage viewImage = new ViewImage();
        viewImage.setDrawableResId(id);
        return viewImage;
    }

    public static Intent createIntent(Context context) {
        Intent intent = NormalActivityIntents.createIntent(context, StyleSettingFragment.class);
        return intent;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        styleChanged = true;
        if (workSpaceCheck == buttonView) {
            // parseInt of "1" or "0" stores 1 when checked and 0 when not.
            UserPrefsCache.saveWorkspace(Integer.parseInt(isChecked ? "1" : "0"));
        } else {
            // The default of 0 covers the first box.
            int style = 0;
            // Removing the listeners also unchecks all four boxes without calling back into this
            // method. The tapped box is then checked again, so tapping the box that is already
            // checked still leaves it checked. For example, tapping box three clears all four,
            // checks three, and saves 2.
            setCheckListener(null);
            if (styleOneCheck == buttonView) {
                styleOneCheck.setChecked(true);
            } else if (styleTwoCheck == buttonView) {
                styleTwoCheck.setChecked(true);
                style = 1;
            } else if (styleThreeCheck == buttonView) {
                styleThreeCheck.setChecked(true);
                style = 2;
            } else if (styleFourCheck == buttonView) {
                styleFourCheck.setChecked(true);
                style = 3;
            }
            UserPrefsCache.saveStyle(style);
            // Listeners go back on only after the single choice is in place.
            setCheckListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_style_one || id == R.id.iv_style_two
                || id == R.id.iv_style_three || id == R.id.iv_style_four) {
            ArrayList<ViewImage> viewImages = styleImages;
            // The null check builds the preview list only once; the order matches the index chosen
            // below.
            if (null == viewImages) {
                styleImages = new ArrayList<>();
                styleImages.add(createStyleImage(R.drawable.bg_style_one_hight_level));
                styleImages.add(createStyleImage(R.drawable.bg_style_two_hight_level));
                styleImages.add(createStyleImage(R.drawable.bg_style_three_hight_level));
                styleImages.add(createStyleImage(R.drawable.bg_style_four_hight_level));
            }
            int index = 0;
            if (id == R.id.iv_style_one) {
                index = 0;
            }else if (id == R.id.iv_style_two){
                index = 1;
            }else if (id == R.id.iv_style_three){
                index = 2;
            }else if (id == R.id.iv_style_four){
                index = 3;
            }
            // The viewer opens at the tapped image, but can still move through all four.
            startActivity(ViewImages.newIntentForImages(getActivity(), styleImages, index));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (styleChanged) {
            // The broadcast value is always 0; it only signals that something changed.
            MGReceiver.sendIntBroadcast("style_change", 0);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.sytle_setting_title);
        workSpaceCheck = UIAction.setCheckBoxItemWithListener(view, R.id.work_space_layout, R.string.work_space, UserPrefsCache.isWorkspaceEnabled(), (CompoundButton.OnCheckedChangeListener) this);
        styleOneCheck = (CheckBox) view.findViewById(R.id.cb_one);
        styleTwoCheck = (CheckBox) view.findViewById(R.id.cb_two);
        styleThreeCheck = (CheckBox) view.findViewById(R.id.cb_three);
        styleFourCheck = (CheckBox) view.findViewById(R.id.cb_four);
        // Any stored value other than 0, 1 or 2 selects the fourth box; for example, 7 checks box
        // four.
        int style = UserPrefsCache.loadStyle();
        CheckBox styleCheck = styleOneCheck;
        if (style == 0) {
            styleCheck = styleOneCheck;
        } else if (style == 1) {
            styleCheck = styleTwoCheck;
        } else if (style == 2) {
            styleCheck = styleThreeCheck;
        } else {
            styleCheck = styleFourCheck;
        }
        // The box is checked before any style listener is attached, so restoring it neither saves
        // a style nor sets styleChanged.
        styleCheck.setChecked(true);
        view.findViewById(R.id.iv_style_one).setOnClickListener(this);
        view.findViewById(R.id.iv_style_two).setOnClickListener(this);
        view.findViewById(R.id.iv_style_three).setOnClickListener(this);
        view.findViewById(R.id.iv_style_four).setOnClickListener(this);
        // Style listeners are attached last, after the saved state has been shown.
        setCheckListener(this);
    }

    /**
     * Passing null also clears all four boxes, which onCheckedChanged uses as its reset step.
     */
    private void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        styleOneCheck.setOnCheckedChangeListener(listener);
        styleTwoCheck.setOnCheckedChangeListener(listener);
        styleThreeCheck.setOnCheckedChangeListener(listener);
        styleFourCheck.setOnCheckedChangeListener(listener);
        if (null == listener) {
            styleOneCheck.setChecked(false);
            styleTwoCheck.setChecked(false);
            styleThreeCheck.setChecked(false);
            styleFourCheck.setChecked(false);
        }
    }
}
