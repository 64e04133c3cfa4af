/*
 * Screen where the user browses chapters and language points and goes on to pick a praxis list. It
 * shows two tab fragments built from the launch extras and keeps a grade, subject and version
 * selection. When no version id was passed, or when the right title button is tapped, it asks
 * SelectExampleCourse for a selection and pushes any changed version into both fragments. An OK
 * result from SelectPraxisList goes back to the caller, with the changed selection attached. The
 * changed selection survives recreation through the saved state.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ChapterTabFragment;
import cn.soldalix.groups.ui.fragment.LanguagePointTabFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

public class ChapterChooseMainTab extends MGBaseFragmentActivity implements
        View.OnClickListener,
        OptionPicker.OnOptionSelectedListener {

    // 选择习题列表的请求码
    private static final int REQUEST_SELECT_PRAXIS = 40961;
    // 选择年级科目版本的请求码
    private static final int REQUEST_SELECT_VERSION = 24576;

    /**
     * tab
     */
    private PagerSlidingTabStrip tabs;
    /**
     * viewPager
     */
    private ViewPager viewPager;

    /**
     * Loaded from chapter_array in onCreate; its length sets how many tabs share the screen width.
     */
    private String[] titles;
    private TabPagerAdapter tabPagerAdapter;
    /**
     * Both fragments are kept so that a new version can be pushed into them directly.
     */
    private ChapterTabFragment chapterTabFragment;
    private LanguagePointTabFragment languagePointTabFragment;

    /**
     * Handed unchanged to SelectPraxisList.
     */
    private ArrayList<String> selectedIds;
    /**
     * Passed on to both the version picker and the praxis list screens.
     */
    private String groupNumber;
    /**
     * Chooses the title text in onCreate.
     */
    private String type;
    private String versionId;
    private String gradeId;
    private String gradeName;
    private String subjectId;
    private String subjectName;
    private String versionName;
    //是否已从选择年级科目版本返回
    private boolean reloadTitle;
    private Button mRightBtn;
    private TextView mSubTitleText;
    private OptionPicker mOptionPicker;
    /**
     * onOptionSelected does nothing while this is null.
     */
    private CategoryResp.Category mCategory;
    private String mSubTitle;

    /**
     * The values "1" to "6" each select a different title; any other value falls back to
     * questions_title.
     */
    public static void putType(Intent intent, String type) {
        intent.putExtra("type", type);
    }

    /**
     * publicType is stored under group_type and includeSub under message_type.
     */
    public static void putGroupInfo(Intent intent, String groupId, String groupNumber,
                                    String groupName, String publicType, String includeSub) {
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", publicType);
        intent.putExtra("message_type", includeSub);
    }

    /**
     * 设置viewPager和tab适配器
     */
    private void setupPager(Bundle bundle) {
        // Both fragments get the same bundle, which holds the launch extras plus any restored
        // version_id and subject_id. The chapter tab is added first, so titles must list the
        // chapter title first.
        ArrayList<Fragment> fragments = new ArrayList<>();
        chapterTabFragment = NewFragmentUtil.newFragment(ChapterTabFragment.class, bundle);
        fragments.add(chapterTabFragment);

        languagePointTabFragment = NewFragmentUtil.newFragment(LanguagePointTabFragment.class, bundle);
        fragments.add(languagePointTabFragment);

        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
                fragments, titles);

        viewPager.setAdapter(tabPagerAdapter);

        // The strip is attached only after the pager has its adapter.
        tabs.setViewPager(viewPager);
    }

    /**
     * Styles the tab strip. The deprecated getColor and display getWidth calls are why warnings
     * are suppressed.
     */
    @SuppressWarnings("deprecation")
    private void disableNfcForeground() {
        tabs.setAllCaps(false);//选项卡中的字母不大写
        tabs.setShouldExpand(false);//是否均分占据宽度
        tabs.setDrawLine(false);//是否显示tabstrip和tabcontent之间的线
        Resources r = getResources();
        tabs.setIndicatorColor(r.getColor(R.color.tab_line_color));
        tabs.setIndicatorHeight(r.getDimensionPixelOffset(R.dimen.tab_line_height));
        tabs.setTabTextSelectColor(r.getColor(R.color.tab_line_color));
        tabs.setTextColor(r.getColor(R.color.second_text_color));
        tabs.setTextSize(r.getDimensionPixelSize(R.dimen.ts_30));
        // Example: a 1080-pixel display with 2 titles gives 540 pixels per tab. titles must be
        // loaded before this call.
        int tabWidth = getWindowManager().getDefaultDisplay().getWidth() / titles.length;
        tabs.setTabWidth(tabWidth);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem optionItem) {
        // Results from any other picker are ignored.
        if (picker == mOptionPicker) {
            if (mCategory == null) {
                return;
            }
            Intent i = SelectPraxisList.createIntent(this, String.valueOf(mCategory.getId()), mCategory.getName(), groupNumber,
                    selectedIds);
            // Option id 0 opens the list as it is and 1 marks it with isMySelf; any other id opens
            // nothing.
            switch (optionItem.getId()) {
                case 0:
                    break;
                case 1:
                    SelectPraxisList.setIsMySelf(i, true);
                    break;
                default:
                    return;
            }
            startActivityForResult(i, REQUEST_SELECT_PRAXIS);
        }
    }

    /**
     * The selection extras are attached only when the version changed on this screen. Otherwise
     * the caller gets the intent exactly as SelectPraxisList returned it.
     */
    public void returnResult(Intent intent) {
        if (reloadTitle) {
            intent.putExtra("version_id", versionId);
            intent.putExtra("version_name", versionName);
            intent.putExtra("subject_id", subjectId);
            intent.putExtra("subject_name", subjectName);
            intent.putExtra("grade_id", gradeId);
            intent.putExtra("grade_name", gradeName);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Picking the same version id again changes nothing, including reloadTitle. A new id replaces
     * every field, rebuilds the subtitle and updates both tabs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_PRAXIS: {
                    returnResult(data);
                    break;
                }
                case REQUEST_SELECT_VERSION: {
                    String newVersionId = data.getStringExtra("version_id");
                    if (!StringUtils.isEqual(newVersionId, versionId)) {
                        versionId = newVersionId;
                        gradeId = data.getStringExtra("grade_id");
                        gradeName = data.getStringExtra("grade_name");
                        subjectId = data.getStringExtra("subject_id");
                        subjectName = data.getStringExtra("subject_name");
                        versionName = data.getStringExtra("version_name");
                        // Tells returnResult and onSaveInstanceState that the new selection must
                        // be carried along.
                        reloadTitle = true;
                        // The parts are joined without separators and empty ones are skipped.
                        // Example: grade "A", subject "" and version "C" give "AC".
                        StringBuilder builder = new StringBuilder();
                        if (!StringUtils.isEmpty(gradeName)) {
                            builder.append(gradeName);
                        }
                        if (!StringUtils.isEmpty(subjectName)) {
                            builder.append(subjectName);
                        }
                        if (!StringUtils.isEmpty(versionName)) {
                            builder.append(versionName);
                        }
                        mSubTitleText.setText(StringUtils.nullToEmpty(builder.toString()));
                        if (chapterTabFragment != null) {
                            chapterTabFragment.updateVersion(versionId, subjectId);
                        }
                        if (languagePointTabFragment != null) {
                            languagePointTabFragment.updateVersion(versionId, subjectId);
                        }
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Cancelling the version picker while there is still no version closes the screen
            // instead of showing tabs without one.
            if (requestCode == REQUEST_SELECT_VERSION) {
                if (StringUtils.isEmpty(versionId)) {
                    finish();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // The right button opens the same version picker that onCreate starts when no version was
        // passed.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            finish();
        } else if (id == R.id.title_right_btn) {
            Intent intent = SelectExampleCourse.createIntent(this, "5");
            AddCourse.putTitle(getString(R.string.select_grade_title), intent);
            SelectExampleCourse.setGroupNumber(intent, groupNumber);
            startActivityForResult(intent, REQUEST_SELECT_VERSION);
        }
    }

    /**
     * Saves only a changed selection; otherwise the intent extras rebuild the original values. The
     * subtitle is saved as the text currently shown.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (reloadTitle) {
            outState.putBoolean("reload_title", true);
            outState.putString("version_id", versionId);
            outState.putString("version_name", versionName);
            outState.putString("subject_id", subjectId);
            outState.putString("subject_name", subjectName);
            outState.putString("grade_id", gradeId);
            outState.putString("grade_name", gradeName);
            outState.putString("sub_title", mSubTitleText.getText().toString());
        }
    }

    /**
     * Without launch extras the screen finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_sub_tab);
        Bundle args = getIntent().getExtras();
        if (args == null) {
            finish();
            return;
        }
        if (args.containsKey("selected_ids_in")) {
            selectedIds = args.getStringArrayList("selected_ids_in");
        }
        versionId = args.getString("version_id");
        mSubTitle = args.getString("sub_title");
        // Restored values override the intent's and are written back into args, so setupPager
        // gives the fragments the restored version and subject.
        if (savedInstanceState != null && savedInstanceState.getBoolean("reload_title")) {
            reloadTitle = true;
            versionId = savedInstanceState.getString("version_id");
            versionName = savedInstanceState.getString("version_name");
            subjectId = savedInstanceState.getString("subject_id");
            subjectName = savedInstanceState.getString("subject_name");
            gradeId = savedInstanceState.getString("grade_id");
            gradeName = savedInstanceState.getString("grade_name");
            mSubTitle = savedInstanceState.getString("sub_title");
            args.putString("version_id", versionId);
            args.putString("subject_id", subjectId);
        }
        if (args.containsKey("in_dual_panel")) {
            args.getBoolean("in_dual_panel");
        }
        if (args.containsKey("group_number")) {
            groupNumber = args.getString("group_number");
        }
        if (args.containsKey("group_id")){
            args.getString("group_id");
        }
        if (args.containsKey("group_name")) {
            args.getString("group_name");
        }
        if (args.containsKey("group_type")) {
            args.getString("group_type");
        }
        if (args.containsKey("message_type")){
            args.getString("message_type");
        }
        if (args.containsKey("type")){
            type = args.getString("type");
        }
        UIAction.setLeftImageButton(findViewById(R.id.title_left_img_btn), R.drawable.ic_back, this);
        TextView titleView = (TextView) findViewById(R.id.title_text);
        // A missing or unrecognized type shows questions_title.
        if ("1".equals(type)) {
            titleView.setText(R.string.from_public_praxis_lib);
        } else if ("2".equals(type)) {
            titleView.setText(R.string.from_school_praxis_lib);
        } else if ("3".equals(type)) {
            titleView.setText(R.string.from_my_praxis_lib);
        } else if ("4".equals(type)) {
            titleView.setText(R.string.from_common_resource_title);
        } else if ("5".equals(type)) {
            titleView.setText(R.string.from_school_resource_title);
        }  else if ("6".equals(type)) {
            titleView.setText(R.string.from_my_resource_title);
        } else {
            titleView.setText(R.string.questions_title);
        }

        mRightBtn = (Button) findViewById(R.id.title_right_btn);
        mRightBtn.setOnClickListener(this);
        mRightBtn.setText(R.string.change_chapter);
        mRightBtn.setVisibility(View.VISIBLE);
        mSubTitleText = (TextView) findViewById(R.id.sub_title_text);
        mSubTitleText.setText(StringUtils.nullToEmpty(mSubTitle));
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // titles must be set before disableNfcForeground divides by its length.
        titles = getResources().getStringArray(R.array.chapter_array);

        disableNfcForeground();
        setupPager(args);

        // The title bar uses the user's link color, or "#6A8EC4" when there is none. Translucency
        // is applied only when the status bar height is positive and addStatusBarToTitleBar
        // reports success.
        if (AppConfig2.immersiveStatusBar && Utility.supportsTranslucentStatus()) {
            int h = KeyboardUtils.getStatusBarHeight(this);
            UserInfo userInfo = UserInfo.getInstance();
            String primaryColor = "#6A8EC4";
            if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
                primaryColor = userInfo.getLinkColor();
            }
            if (h > 0) {
                if (UIAction.addStatusBarToTitleBar(findViewById(R.id.window), h, primaryColor)) {
                    UIAction.applyTranslucentStatus(this, true);
                }
            }
        }
        // With no version the picker opens immediately, and cancelling it finishes this screen
        // (see onActivityResult).
        if (StringUtils.isEmpty(versionId)) {
            Intent intent = SelectExampleCourse.createIntent(this, "5");
            AddCourse.putTitle(getString(R.string.select_grade_title), intent);
            SelectExampleCourse.setGroupNumber(intent, groupNumber);
            startActivityForResult(intent, REQUEST_SELECT_VERSION);
        }
    }

}
