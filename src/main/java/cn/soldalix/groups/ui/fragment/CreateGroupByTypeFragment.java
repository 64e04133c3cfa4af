/*
 * Runs the screen that creates either a group or a class, chosen by the "group_type" argument ("1"
 * or "2"). On start it shows any cached category list, then asks the server for fresh categories
 * and the school list; handleResponse stores the categories and shows the first school. The user
 * picks a cover through ImagePicker and edits the name and school in child activities, whose
 * results come back through onActivityResult. For a class, the user also picks a start year from
 * EduStartSelector, whose options are filtered by the school's type digits. submit checks these
 * fields, then opens ApplyJoinClass for a class or sends an addGroup request whose reply opens a
 * chat and closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.soldalix.groups.extend.school.ui.view.EduStartSelector;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditCRMClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@FragmentName("CreateGroupByTypeFragment")
public class CreateGroupByTypeFragment extends BaseFragment implements View.OnClickListener,
        ImagePicker.PickCallback, ImagePicker.ResultCallback, PickerBase.PickerEventListener, KeyboardCallback {
    /**
     * Created lazily by getImagePicker and cancelled and cleared in onDestroyView, so a later view
     * gets a fresh picker.
     */
    private ImagePicker coverUploader;
    private ImageView avatarView;
    private TextView groupNameKeyView;
    private TextView groupNameView;
    private TextView campusNameView;
    private TextView eduDateView;
    private View campusNameLayout;
    private View eduDateLayout;
    /**
     * File name returned by a successful cover upload, stored without the server prefix; it stays
     * null until an upload succeeds and is then sent as the group logo or passed to
     * ApplyJoinClass.
     */
    private String coverUrl;
    private EduStartSelector eduSelector;
    /**
     * Start year and category confirmed in the selector; it is cleared whenever a different school
     * is picked and is required only for class type "2".
     */
    private EduStartSelector.EduInfo eduInfo;

    /**
     * Full category list from the cache or the server; setCategories replaces it only with a
     * non-empty list, and filterCategories reads from it.
     */
    private ArrayList<CategoryResp.Category> categories;
    /**
     * Selected school, set either from the first entry of the school-list reply or from the school
     * picker's result; submit and the date row both require it.
     */
    private SchoolResponse.School campus;
    private String groupType;

    private void loadCover(String coverUrl) {
        // Type "2" is treated as a class, which switches the placeholder to the class cover.
        boolean isClass = "2".equals(groupType);
        int defaultAvatar =  isClass ? R.drawable.ic_class_cover_small : R.drawable.ic_group_cover_small;

        // With no uploaded name or no mounted external storage, any pending load for the view is
        // cancelled first, so a slower earlier request cannot replace the placeholder afterwards.
        if (StringUtils.isEmpty(coverUrl) || !FileUtil.isExternalStorageMounted()) {
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(defaultAvatar);
            return;
        }

        // The placeholder is used for loading, empty and failed states, and the loaded bitmap is
        // post-processed into a circle.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(defaultAvatar);
        builder.showImageForEmptyUri(defaultAvatar);
        builder.showImageOnFail(defaultAvatar);
        builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));

        com.nostra13.universalimageloader.core.DisplayImageOptions options = builder.build();
        // Only the local parameter is turned into a full file URL; the coverUrl field keeps the
        // bare name that submit sends.
        coverUrl = UrlHelper.ApiUrls.getFileUrl(coverUrl);
        ImageLoaderUtils.displayImageWithOptions(avatarView, coverUrl, options);
    }

    private ImagePicker getImagePicker() {
        if (coverUploader == null) {
            // This fragment serves as the picker's pick callback, result callback and third
            // listener, so picked images return to onPicked and finished uploads return to
            // onResult.
            coverUploader = new ImagePicker(getActivity(), this, this, this);
            coverUploader.setCropSize(64, 45);
        }
        return coverUploader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, because the handlers
        // below touch its views.
        if (!isAdded()) {
            return;
        }

        // Requests of the cover picker are handled by the picker itself
        switch (requestCode) {
            // These codes are forwarded before the RESULT_OK check, so the picker also receives
            // cancelled results.
            case 7001:
            case 7002:
            case 7003:
                getImagePicker().onActivityResult(requestCode, resultCode, data);
                return;
        }

        // A cancelled child screen goes to the base class. This includes a cancelled
        // ApplyJoinClass (code 3), which leaves this screen open.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                if (data == null) {
                    return;
                }

                // The name editor returns its text in the "text" extra; null becomes an empty
                // name, which submit then rejects.
                String groupName = data.getStringExtra("text");
                groupNameView.setText(StringUtils.nullToEmpty(groupName));
            } break;
            case 2: {
                if (data == null) {
                    return;
                }
                // The school picker returns the school as a string in "text", which School.parse
                // turns back into an object; an empty or unparsable value leaves the current
                // school unchanged.
                String campus = data.getStringExtra("text");
                if (StringUtils.isEmpty(campus)) {
                    return;
                }
                SchoolResponse.School pCampus = SchoolResponse.School.parse(campus);
                if (pCampus == null) {
                    return;
                }

                // Picking the same school again (same number) returns early, so the chosen start
                // year survives.
                if (this.campus != null) {
                    if (this.campus.getNumber() != null && this.campus.getNumber().equals(pCampus.getNumber())) {
                        return;
                    }
                }

                this.campus = pCampus;
                campusNameView.setText(this.campus.getName() + "  " + StringUtils.nullToEmpty(this.campus.getAddress()));

                // A new school can have different type digits, so the old year is cleared and the
                // year options are rebuilt from its type.
                eduInfo = null;
                eduDateView.setText("");
                filterCategories(this.campus.getSchoolType());
            } break;
            case 3:
                // The class application finished with RESULT_OK, so this screen finishes too and
                // passes on the same result data.
                setResultAndFinish(data);
                break;
        }
    }

    private void submit() {
        // Checks run in order: name, then school, then start year for classes only. For example, a
        // class with a name and a school but no year only shows the "please select" toast for the
        // edu date.
        String groupName = groupNameView.getText().toString().trim();
        if (StringUtils.isEmpty(groupName)) {
            showShortToast(getString(R.string.hint_input_what, groupNameKeyView.getText()));
            return;
        }

        if (campus == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.group_campus_name));
            return;
        }

        if ("2".equals(groupType) && eduInfo == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.group_edu_date));
            return;
        }

        if ("2".equals(groupType)) {
            // A class is not created here; ApplyJoinClass receives the name, school id and number,
            // category id, year and cover, and its result arrives as request 3.
            Intent i = ApplyJoinClass.createIntent(getActivity(), groupName, String.valueOf(campus.getId()),
                    campus.getNumber(), eduInfo.getCategoryId(), String.valueOf(eduInfo.getYear()), coverUrl);
            startActivityForResult(i, 3);
            return;
        }

        // Only type "1" sends a creation request; any other type does nothing once the checks
        // pass.
        if ("1".equals(groupType)) {
            ensureHandler();
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setGroupName(groupName);
            groupInfo.setStatus("1");
            groupInfo.setGroupType(groupType);
            // The logo and the school number are set only when present, so empty values are left
            // unset on the request.
            if (!StringUtils.isEmpty(coverUrl)) {
                groupInfo.setLogo(coverUrl);
            }
            groupInfo.setSchoolId(campus.getId());
            if (!StringUtils.isEmpty(campus.getNumber())) {
                groupInfo.setSchoolNumber(campus.getNumber());
            }
            showLoadingWithId(R.string.submitting_data, false);
            // The reply reaches handleResponse as request 256 through a weak listener, which
            // dismisses the progress shown just before.
            new GroupManager(getActivity().getApplicationContext()).addGroup(groupInfo, getCurrentUserId(),
                    new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // A reply that arrives after the fragment is detached is ignored.
        if (!isAdded()) {
            return;
        }
        // The chat opens by default; only the version check below can turn it off.
        boolean onlyOnceChat = true;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Category reply. If a school is already selected, the filter is re-run, because the
            // school reply may arrive before the categories.
            case 1280: {
                CategoryResp resp = (CategoryResp) response.getData();
                // A failed or missing reply keeps whatever categories came from the cache.
                if (resp == null || resp.getCode() != 1) {
                    return;

                }
                setCategories(resp.getCategories());
                if (campus != null) {
                    filterCategories(campus.getSchoolType());
                }
            } break;
            // School-list reply; only its first school is used, through showCampusInfo.
            case 299: {
                SchoolResponse resp = (SchoolResponse) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }

                showCampusInfo(resp);
            } break;
            case 256: {
                GroupResp resp = (GroupResp) response.getData();
                // Progress is dismissed before the result is checked, so it closes on failure as
                // well as success.
                dismissProgress();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(CreateGroupByTypeFragment.this, getActivity(), response, 0);
                    return;
                }

                List<GroupInfo> groups = resp.getGroups();
                if (groups == null || groups.isEmpty()) {
                    return;
                }
                GroupInfo groupInfo = groups.get(0);
                if (groupInfo == null) {
                    return;
                }

                Long id = groupInfo.getId();
                String groupId = groupInfo.getGroupId();
                String groupType = groupInfo.getType();
                // The chat intent needs the numeric id, the group id and the type. If any is
                // missing, the method returns and the screen stays open with no chat.
                if (id == null ||
                        StringUtils.isEmpty(groupId) || StringUtils.isEmpty(groupType)) {
                    return;
                }

                String groupName = groupInfo.getName();
                // The new chat's member list holds only the current user.
                ArrayList<String> groupPeople = new ArrayList<>();
                groupPeople.add(getCurrentUserId());
                showShortToast(R.string.add_group_entry_success_tip);
                // Under Versions.TO_B the chat opens only when ContentQueries reports a single
                // group for the current user; other versions always open it.
                if (Versions.TO_B == AppConfig2.currentVersion) {
                    onlyOnceChat = ContentQueries.GroupMember.hasSingleGroup(getActivity(), getCurrentUserId());
                }

                if (onlyOnceChat) {
                    startActivity(NormalActivity.newChatIntent(getActivity(), String.valueOf(id), groupId, groupName, groupType, groupPeople));
                }
                // The screen finishes after a valid creation whether or not the chat was started.
                setResultAndFinish(new Intent());
            } break;
            default:
                super.handleResponse(response);
        }
    }

    public boolean shouldShowProgress() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String currentUserId = getCurrentUserId();
        // The cache name is built with the same category type "3" as the request below, so the
        // cached copy matches what the request refreshes.
        String name = CategoryRequestManager.buildFileName(currentUserId, null, null, "3", null, null, null, null);
        Object o = Utility.readCacheFile(getActivity(), currentUserId, name, CategoryResp.class);
        // Stays 0 when there is no cache or no cached time; otherwise the cached lastTime goes to
        // the category request.
        long last = 0;
        if (o != null) {
            CategoryResp resp = (CategoryResp) o;
            setCategories(resp.getCategories());
            if (resp.getLastTime() != null) {
                last = resp.getLastTime();
            }
        }
        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryListDefault(currentUserId, last, "3",
                new WeakRefResponseListener(this));

        // Loads the school list; its reply fills the school row through showCampusInfo.
        new GroupManager(getActivity().getApplicationContext()).getAllSchoolList(getCurrentUserId(), true, "all_school", false, new WeakRefResponseListener(this));
    }

    protected void setCategories(ArrayList<CategoryResp.Category> categoryList) {
        // A null or empty list is ignored, so an empty server reply does not wipe categories
        // loaded from the cache.
        if (categoryList != null && !categoryList.isEmpty()) {
            categories = categoryList;
        }
    }

    /**
     * Each non-zero digit of the stage flags selects the first category whose status is the
     * decimal place value of that digit.
     */
    protected void filterCategories(String orgId) {
        // With no school type, the selector gets the whole list unfiltered, which is still null if
        // no categories have loaded yet.
        if (StringUtils.isEmpty(orgId)) {
            eduSelector.setBaseData(categories);
            return;
        }

        if (categories == null || categories.isEmpty()) {
            return;
        }

        // Example: type "101" has length 3. Digit 0 gives 10^2 = 100, digit 1 is zero and skipped,
        // and digit 2 gives 10^0 = 1, so the result holds the first category with status 100, then
        // the first with status 1.
        ArrayList<CategoryResp.Category> filterCate = new ArrayList<>();
        int length = orgId.length();
        for (int i = 0; i < length; i++) {
            String item = orgId.substring(i, i + 1);
            // Zero digits are skipped. Integer.valueOf throws NumberFormatException for a
            // character that is not a digit.
            if (StringUtils.isEmpty(item) || Integer.valueOf(item) < 1) {
                continue;
            }
            // Formatting with pattern "0" turns the double from Math.pow into whole-number text
            // such as "100" rather than "100.0", so parseInt can read it.
            DecimalFormat df = new DecimalFormat("0");
            int statusValue = Integer.parseInt(df.format(Math.pow(10, length - i - 1)));
            for (CategoryResp.Category c : categories) {
                // Each category status must parse as an integer. Only the first match per digit is
                // added, so the output follows digit order, holds at most one entry per non-zero
                // digit, and has no entry for a digit with no matching status.
                if (Integer.valueOf(c.getStatus()) == statusValue) {
                    filterCate.add(c);
                    break;
                }
            }
        }
        eduSelector.setBaseData(filterCate);
    }

    protected void showCampusInfo(SchoolResponse resp) {
        List<SchoolResponse.School> schools = resp.getSchools();
        // An empty reply clears both text rows but keeps any school already selected.
        if (schools == null || schools.isEmpty()) {
            campusNameView.setText("");
            eduDateView.setText("");
            return;
        }

        SchoolResponse.School school = schools.get(0);
        if (school == null) {
            campusNameView.setText("");
            eduDateView.setText("");
            return;
        }

        campusNameView.setText(school.getName() + "  " + StringUtils.nullToEmpty(school.getAddress()));
        // The school's type digits limit the year options offered by the selector.
        filterCategories(school.getSchoolType());

        this.campus = school;
    }

    @Override
    public void onPicked(ImagePicker picker, String name) {
        // Hands the picked file back to the picker to check and upload; the outcome arrives in
        // onResult.
        picker.checkImage(name, R.string.uploading_cover_page, false);
    }

    @Override
    public void onResult(ImagePicker picker, String name, Response response) {
        dismissProgress();
        // A non-empty name means the upload succeeded, so it becomes the cover and is displayed.
        // Otherwise the reply's message is shown and the previous cover stays.
        if (!StringUtils.isEmpty(name)) {
            coverUrl = name;
            loadCover(coverUrl);
        } else {
             UIAction.showResponseMessage(CreateGroupByTypeFragment.this, getActivity(), response, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getImagePicker().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Every click first closes the year selector, so it never stays open over another action.
        eduSelector.hide();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.user_avatar) {
            // The cover sheet opens only when Utility.checkSdcardAvailable allows it.
            if (Utility.checkSdcardAvailable(getActivity())) {
                getImagePicker().showSheet();
            }
        } else if (id == R.id.group_name_layout) {
            if (groupNameView == null) {
                return;
            }
            String name = groupNameView.getText().toString().trim();
            Intent i = EditCRMClientInfoField.newIntent(getActivity(), R.id.group_name);
            String hint = getString(R.string.group_info_group_name);
            // For a class, the editor's label and hint use the class-name string instead of the
            // group-name string.
            if ("2".equals(groupType)) {
                hint = getString(R.string.class_info_group_name);
            }
            EditSingleText.putTextExtras(i, hint, name, getString(R.string.hint_input_what, hint),
                    R.string.create_crm_client_v1p1_err_empty_name, null, 1, true, 32);
            // The edited name comes back as request 1 in the "text" extra.
            startActivityForResult(i, 1);
        } else if (id == R.id.group_campus_name_layout) {
            // The chosen school comes back as request 2.
            startActivityForResult(NormalActivity.newSelectSchoolIntent(getActivity()), 2);
        } else if (id == R.id.group_edu_date_layout) {
            // The year options depend on the school's type, so a school must be chosen first, and
            // the selector opens only once categories exist.
            if (campus == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.group_campus_name));
                return;
            }

            if (categories == null || categories.isEmpty()) {
                return;
            }

            eduSelector.show();
        } else if (id == R.id.title_right_btn) {
            submit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Arguments must be present, since getString is called on them directly. groupType decides
        // the title, the visible rows, the cover placeholder and the submit path.
        groupType = data.getString("group_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        UIAction.setRightTitleButton(view, R.string.next_step, this);

        if ("1".equals(groupType)) {
            UIAction.setTitleRes(CreateGroupByTypeFragment.this, R.string.add_group_entry_2b_group);
        } else if ("2".equals(groupType)) {
            UIAction.setTitleRes(CreateGroupByTypeFragment.this, R.string.add_group_entry_2b_class);
        }

        view.findViewById(R.id.user_avatar).setOnClickListener(this);
        avatarView = (ImageView) view.findViewById(R.id.avatar);

        view.findViewById(R.id.group_name_layout).setOnClickListener(this);
        groupNameKeyView = (TextView) view.findViewById(R.id.group_name_key);
        groupNameView = (TextView) view.findViewById(R.id.group_name);

        campusNameLayout = view.findViewById(R.id.group_campus_name_layout);
        campusNameLayout.setOnClickListener(this);
        campusNameView = (TextView) view.findViewById(R.id.group_campus_name);
        eduDateLayout = view.findViewById(R.id.group_edu_date_layout);
        eduDateLayout.setOnClickListener(this);
        eduDateView = (TextView) view.findViewById(R.id.group_edu_date);

        // A group has no start-year row, so that row is hidden and the school row gets the
        // background with no divider, as the last row.
        if ("1".equals(groupType)) {
            groupNameKeyView.setText(R.string.group_info_group_name);
            eduDateLayout.setVisibility(View.GONE);
            UIAction.setBackgroundKeepPadding(campusNameLayout, R.drawable.bg_pref_item_divider_none);
        } else if ("2".equals(groupType)) {
            groupNameKeyView.setText(R.string.class_info_group_name);
            eduDateLayout.setVisibility(View.VISIBLE);
        }

        eduSelector = (EduStartSelector) view.findViewById(R.id.edu_selector);
        eduSelector.setPickerEventListener(this);

        DetectKeyboardRelativeLayout root = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        root.setCallback(this);

        // Shows the type-specific placeholder until a cover is uploaded.
        loadCover("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels any pending picker work when the view goes away.
        if (coverUploader != null) {
            coverUploader.cancel();
            coverUploader = null;
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_group_by_typ, container, false);
    }

    @Override
    public void onConfirm() {
        eduSelector.hide();
        // A null result from the selector clears eduInfo, so submit asks for the year again; the
        // shown year text changes only when a year is returned.
        eduInfo = eduSelector.getEduInfo();
        if (eduInfo == null) {
            return;
        }
        eduDateView.setText(getString(R.string.year_fmt, eduInfo.getYear()));
    }

    @Override
    public void onLayoutChanged(boolean isShown, int keyboardHeight, int offset, int dimens, int dimens2) {

    }

    @Override
    public boolean onKeyboardHidden(int keyCode) {
        return false;
    }

    @Override
    public void onKeyboardShown(int animationDelay) {
        // Posted to the selector's queue, so it closes after the current message once the soft
        // keyboard has appeared.
        eduSelector.post(new Runnable() {
            @Override
            public void run() {
                 if (eduSelector != null && eduSelector.isShowing()) {
                     eduSelector.hide();
                }
            }
        });

    }

    @Override
    public void onCancel() {
        eduSelector.hide();
    }
}
