/*
 * Lets the user preview a motto and badge in four layouts, pick a text color, a text size and one
 * layout, and save the result. The Visualize passed to start is the shared state. onViewCreated
 * restores its stored color, size and template into the controls. onActivityCreated fills all four
 * previews with its logo, background and motto. Each click in onClick or selectColor writes the
 * new choice back into it. The OK button sends it through TerminalRequests, and handleResponse
 * closes the screen once the save succeeds.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VisualResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

/**
 * 学校格言与校园大屏配置预览界面
 */

@FragmentName("SchoolMottoAndBadgePreviewFragment")
public class SchoolMottoAndBadgePreviewFragment extends TitleBarFragment implements View.OnClickListener {

    /**
     * Filled from the "data" extra put in by start. Every color, size and layout handler checks it
     * for null, so those clicks still update the preview when it is absent.
     */
    @SimpleAutowire("data")
    private VisualResp.Visualize mVisualize;
    /**
     * Text colors offered, in the same order as the five swatches built in onViewCreated; child i
     * of colorsLayout carries COLORS[i] as its tag. Every entry has a full alpha byte, so none
     * equals 0, the initial selectedColor, and the first selectColor call is never skipped.
     */
    private static final int[] COLORS = {0xFF000000, 0xFFBEFF97, 0xFFFFF001, 0xFF2857C1, 0xFFFFFFFF};
    /**
     * Text sizes passed to TextView.setTextSize, so they are in sp. They line up by index with the
     * s_50 to s_26 views: the child at position i in sizesLayout selects SIZES[i], so the third
     * child gives 20.
     */
    private static final int[] SIZES = {24, 22, 20, 18, 16, 14};
    private LinearLayout colorsLayout;
    private LinearLayout sizesLayout;

    /**
     * Last color applied; selectColor compares against it to skip repeat choices.
     */
    private int selectedColor;
    /**
     * Last size chosen in onClick, also written to the Visualize as a decimal string.
     */
    private int selectedSize;
    protected android.widget.ImageView topLogo;
    protected TextView topMotto;
    protected ImageView topBg;
    protected CheckBox topCheckBox;
    protected LinearLayout itemTopView;
    protected TextView bottomMotto;
    protected ImageView bottomLogo;
    protected ImageView bottomBg;
    protected CheckBox bottomCheckBox;
    protected LinearLayout itemBottomView;
    protected android.widget.ImageView leftLogo;
    protected TextView leftMotto;
    protected ImageView leftBg;
    protected CheckBox leftCheckBox;
    protected LinearLayout itemLeftView;
    protected TextView rightMotto;
    protected ImageView rightLogo;
    protected ImageView rightBg;
    protected CheckBox rightCheckBox;
    protected LinearLayout itemRightView;
    /**
     * Group type from the "group_type" extra; CommCheck.isTypeTwo on it picks between the two sets
     * of toast and label strings.
     */
    @SimpleAutowire("group_type")
    private String mGroupType;

    public static void start(Fragment fragment,VisualResp.Visualize mVisualize,String groupType ,int requestCode){
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), SchoolMottoAndBadgePreviewFragment.class);
        intent.putExtra("data",mVisualize);
        intent.putExtra("group_type",groupType);
        fragment.startActivityForResult(intent,requestCode);
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_vscreen_metto_and_badge_preview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(CommCheck.isTypeTwo(mGroupType)?R.string.smart_terminal_vscreen_school_badge_group_motto:R.string.smart_terminal_vscreen_school_badge_school_motto);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        colorsLayout = (LinearLayout) view.findViewById(R.id.colors_layout);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Builds one swatch per color; the count of 5 matches COLORS.length. Each view is appended
        // in turn, so the restore lookup colorsLayout.getChildAt(i) finds the swatch for COLORS[i]
        // as long as the layout holds no other children.
        for (int i = 0; i < 5; i++) {
            View v = layoutInflater.inflate(R.layout.vscreen_text_message_select_template_color_item, colorsLayout, false);
            ImageView colorView = (ImageView) v.findViewById(R.id.color);
            v.setOnClickListener(this);

            // The last swatch shows a dedicated drawable instead of a tinted one, but still
            // carries COLORS[4] as its tag.
            if (i != 4) {
                // mutate() gives this swatch its own drawable state, so its color filter does not
                // spread to other drawables loaded from the same resource.
                Drawable colorDrawable = AppResources.getDrawable(R.drawable.vscreen_text_message_select_template_color_item_color).mutate();
                colorDrawable.setColorFilter(COLORS[i], PorterDuff.Mode.SRC_IN);
                colorView.setImageDrawable(colorDrawable);
            } else {
                colorView.setImageResource(R.drawable.vscreen_text_message_template_white_color);
            }
            colorsLayout.addView(v);
            v.setTag(R.id.tag_obj, COLORS[i]);
        }

        // The six size views are found by id, but their position inside sizesLayout decides the
        // size, so the layout's child order must match SIZES.
        sizesLayout = (LinearLayout) view.findViewById(R.id.sizes_layout);
        View s50 = view.findViewById(R.id.s_50);
        s50.setOnClickListener(this);

        View s46 = view.findViewById(R.id.s_46);
        s46.setOnClickListener(this);

        View s40 = view.findViewById(R.id.s_40);
        s40.setOnClickListener(this);

        View s36 = view.findViewById(R.id.s_36);
        s36.setOnClickListener(this);

        View s30 = view.findViewById(R.id.s_30);
        s30.setOnClickListener(this);

        View s26 = view.findViewById(R.id.s_26);
        s26.setOnClickListener(this);
        // Each of the four previews has a logo, motto, background, check box and a clickable
        // container; clicking the container picks that layout.
        leftLogo = (ImageView) findViewInRoot(R.id.leftLogoImageView);
        leftMotto = (TextView) findViewInRoot(R.id.leftMettoTextView);
        leftBg = (ImageView) findViewInRoot(R.id.leftBgView);
        leftCheckBox = (CheckBox) findViewInRoot(R.id.leftCheckBox);
        itemLeftView = (LinearLayout) findViewInRoot(R.id.itemLeftView);
        itemLeftView.setOnClickListener(this);

        rightMotto = (TextView) findViewInRoot(R.id.rightMettoTextView);
        rightLogo = (ImageView) findViewInRoot(R.id.rightLogoImageView);
        rightBg = (ImageView) findViewInRoot(R.id.rightBgView);
        rightCheckBox = (CheckBox) findViewInRoot(R.id.rightCheckBox);
        itemRightView = (LinearLayout) findViewInRoot(R.id.itemRightView);
        itemRightView.setOnClickListener(this);

        topLogo = (ImageView) findViewInRoot(R.id.topLogoImageView);
        topMotto = (TextView) findViewInRoot(R.id.topMettoTextView);
        topBg = (ImageView) findViewInRoot(R.id.topBgView);
        topCheckBox = (CheckBox) findViewInRoot(R.id.topCheckBox);
        itemTopView = (LinearLayout) findViewInRoot(R.id.itemTopView);
        itemTopView.setOnClickListener(this);

        bottomMotto = (TextView) findViewInRoot(R.id.bottomMettoTextView);
        bottomLogo = (ImageView) findViewInRoot(R.id.bottomLogoImageView);
        bottomBg = (ImageView) findViewInRoot(R.id.bottomBgView);
        bottomCheckBox = (CheckBox) findViewInRoot(R.id.bottomCheckBox);
        itemBottomView = (LinearLayout) findViewInRoot(R.id.itemBottomView);
        itemBottomView.setOnClickListener(this);
        // Restores saved choices into the controls; with no Visualize every control stays
        // unselected.
        if (mVisualize != null) {
            String args = mVisualize.getFontColor();
            String fontRequests = mVisualize.getFontSize();
            // Each candidate color goes through Utility.toHexColor, the same conversion
            // selectColor uses when saving, so a saved choice round-trips. A string that matches
            // no candidate selects nothing.
            for (int i = 0; i < COLORS.length; i++) {
                String color = Utility.toHexColor((long) COLORS[i]);
                if (StringUtil.isSame(color, args)) {
                    selectColor(colorsLayout.getChildAt(i));
                    break;
                }
            }
            // Same order as SIZES. performClick routes through onClick, which highlights the view,
            // resizes all four mottos and writes the same size back into the Visualize.
            View[] views = {s50, s46, s40, s36, s30, s26};
            for (int i = 0; i < SIZES.length; i++) {
                if (StringUtil.isSame(String.valueOf(SIZES[i]), fontRequests)) {
                    views[i].performClick();
                    break;
                }
            }
            // Template codes "1" to "4" map to left, right, top and bottom, the same codes onClick
            // stores; any other value leaves temp at -1 and no box is checked.
            String  templat = mVisualize.getTemplate();
            if(StringUtil.isNotEmpty(templat)){
                int temp = -1;
                switch (templat) {
                    case "1":
                        temp = 0;
                        break;
                    case "2":
                        temp = 1;
                        break;
                    case "3":
                        temp = 2;
                        break;
                    case "4":
                        temp = 3;
                        break;
                }
                // Each branch clears all four boxes before checking one, the same single-choice
                // rule onClick keeps.
                switch (temp){
                    case 0:
                        clearCheckedBoxes();
                        leftCheckBox.setChecked(true);
                        break;
                    case 1:
                        clearCheckedBoxes();
                        rightCheckBox.setChecked(true);
                        break;
                    case 2:
                        clearCheckedBoxes();
                        topCheckBox.setChecked(true);
                        break;
                    case 3:
                        clearCheckedBoxes();
                        bottomCheckBox.setChecked(true);
                        break;
                }
            }

        }
        ((TextView) view.findViewById(R.id.left_top)).setText(CommCheck.isTypeTwo(mGroupType)?R.string.smart_terminal_vscreen_group_left_badge_right_metto:R.string.smart_terminal_vscreen_left_badge_right_metto);
        ((TextView) view.findViewById(R.id.right_top)).setText(CommCheck.isTypeTwo(mGroupType)?R.string.smart_terminal_vscreen_group_right_badge_left_metto:R.string.smart_terminal_vscreen_right_badge_left_metto);
        ((TextView) view.findViewById(R.id.left_bot)).setText(CommCheck.isTypeTwo(mGroupType)?R.string.smart_terminal_vscreen_group_top_badge_bottom_metto:R.string.smart_terminal_vscreen_top_badge_bottom_metto);
        ((TextView) view.findViewById(R.id.right_bot)).setText(CommCheck.isTypeTwo(mGroupType)?R.string.smart_terminal_vscreen_group_bottom_badge_top_metto:R.string.smart_terminal_vscreen_bottom_badge_top_metto);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so the preview views found there already exist; all four
        // previews get the same logo, background and motto.
        super.onActivityCreated(savedInstanceState);
        if (mVisualize == null)
            return;
        String logo = mVisualize.getLogo();
        ImageLoader.load(getActivity(), logo, leftLogo);
        ImageLoader.load(getActivity(), logo, rightLogo);
        ImageLoader.load(getActivity(), logo, topLogo);
        ImageLoader.load(getActivity(), logo, bottomLogo);
        String fontBg = mVisualize.getTemplateBackground();
        ImageLoader.load(getActivity(), leftBg, fontBg, -1);
        ImageLoader.load(getActivity(), rightBg, fontBg, -1);
        ImageLoader.load(getActivity(), topBg, fontBg, -1);
        ImageLoader.load(getActivity(), bottomBg, fontBg, -1);
        String metto = StringUtil.safeText(mVisualize.getMotto());
        leftMotto.setText(metto);
        rightMotto.setText(metto);
        topMotto.setText(metto);
        bottomMotto.setText(metto);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The OK button wraps the current Visualize, which holds every choice made here, and sends
        // it; the reply comes back through handleResponse.
        if (id == R.id.title_right_img_btn) {
            showLoadingRes(R.string.submitting_data);
            terminalRequests = new TerminalRequests(getActivity().getApplicationContext());
            ensureHandler();
            VisualResp visualResp = new VisualResp();
            visualResp.setVisualize(mVisualize);
            terminalRequests.saveVisualize(visualResp, new WeakRefResponseListener(SchoolMottoAndBadgePreviewFragment.this));
        } else if (id == R.id.color || id == R.id.color_item) {
            selectColor(v);
        } else if (id == R.id.s_50 || id == R.id.s_46 || id == R.id.s_40 || id == R.id.s_36 || id == R.id.s_30 || id == R.id.s_26) {
            // Position in sizesLayout, not the view id, picks the size: the first child gives 24
            // and the last gives 14.
            selectedSize = SIZES[sizesLayout.indexOfChild(v)];
            int count = sizesLayout.getChildCount();
            // Only the clicked size view stays selected.
            for (int i = 0; i < count; i++) {
                View child = sizesLayout.getChildAt(i);
                child.setSelected(child == v);
            }
            leftMotto.setTextSize(selectedSize);
            rightMotto.setTextSize(selectedSize);
            topMotto.setTextSize(selectedSize);
            bottomMotto.setTextSize(selectedSize);
            // The preview is updated even without a Visualize; only storing the value needs it.
            if(mVisualize == null){
                return;
            }
            mVisualize.setFontSize(String.valueOf(selectedSize));
        } else if(id == R.id.itemLeftView){
            // Picking a layout clears all four boxes, checks this one and stores code "1"; the
            // other three branches do the same with "2", "3" and "4".
            clearCheckedBoxes();
            leftCheckBox.setChecked(true);
            leftCheckBox.invalidate();
            if (mVisualize != null) mVisualize.setTemplate("1");
        } else if(id == R.id.itemRightView){
            clearCheckedBoxes();
            rightCheckBox.setChecked(true);
            rightCheckBox.invalidate();
            if (mVisualize != null) mVisualize.setTemplate("2");
        } else if(id == R.id.itemTopView){
            clearCheckedBoxes();
            topCheckBox.setChecked(true);
            topCheckBox.invalidate();
            if (mVisualize != null) mVisualize.setTemplate("3");
        } else if(id == R.id.itemBottomView){
            clearCheckedBoxes();
            bottomCheckBox.setChecked(true);
            bottomCheckBox.invalidate();
            if (mVisualize != null) mVisualize.setTemplate("4");
        } else {
            super.onClick(v);
        }
    }

    /**
     * Called by swatch clicks and by the restore in onViewCreated; v must carry its color in the
     * tag_obj tag. It returns early when that color is already selected. Otherwise it highlights
     * only v, recolors all four mottos and stores the color as a hex string from
     * Utility.toHexColor.
     */
    private void selectColor(View v) {
        int color = (int) v.getTag(R.id.tag_obj);
        if (color == selectedColor) {
            return;
        }

        selectedColor = color;

        int count = colorsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = colorsLayout.getChildAt(i);
            child.setSelected(child == v);
        }
        leftMotto.setTextColor(color);
        rightMotto.setTextColor(color);
        topMotto.setTextColor(color);
        bottomMotto.setTextColor(color);
        if(mVisualize == null){
            return;
        }
        mVisualize.setFontColor(Utility.toHexColor((long) selectedColor));
    }

    /**
     * Created anew on each OK click and used only to issue the save.
     */
    private TerminalRequests terminalRequests;

    @Override
    protected void handleResponse(Response response) {
        // A response can arrive after the fragment is detached; nothing is touched then.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // A missing body or any code other than 1 counts as failure. The progress dialog shown on
        // submit is closed, UIAction shows the response message, and the screen stays open.
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(SchoolMottoAndBadgePreviewFragment.this, getActivity(), response, 0);
            return;
        }

        // request id of the save-visualize request
        if (requestId == 17165) {
            dismissProgress();
            // Success closes the screen with an empty result intent; the saved values are not put
            // in it.
            setResultAndFinish(new Intent());

        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Unchecks all four layout boxes; each layout choice calls it first, so exactly one box ends
     * up checked.
     */
    private void clearCheckedBoxes() {
        leftCheckBox.setChecked(false);
        rightCheckBox.setChecked(false);
        topCheckBox.setChecked(false);
        bottomCheckBox.setChecked(false);
    }
}
