/*
 * Builds the form for creating a course group and sends it to the server. Each field is filled in
 * one of three ways: an OptionPicker, the ImagePicker for the cover, or a child screen whose
 * result returns to onActivityResult under a fixed request code (1 name, 2 tags, 3 columns, 4
 * school attribute, 5 school tags). The chosen school, tags, categories and open range are kept in
 * fields and read back by submit. submit checks the required fields in order and posts a
 * CourseSubscribeResp through GroupManager; onResponse finishes the screen when the reply code is
 * 1. Back and the left title button first ask for confirmation whenever any text field holds text.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditCRMClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.BorderedImageSpan;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建课程群
 */
@FragmentName("AddCourseGroupFragment")
public class AddCourseGroupFragment extends BaseFragment implements View.OnClickListener,
        ImagePicker.PickCallback, ImagePicker.ResultCallback,
        OptionPicker.OnOptionSelectedListener, Selectable,
        DialogInterface.OnClickListener{
    private TextView groupNameText;
    private TextView attributeText;
    private TextView tagText;
    private ImageView avatarView;
    /**
     * Holds -1 until the open range menu is used; it then becomes 2 (school) or 0 (closed). submit
     * rejects -1 and sends the value as isOpen.
     */
    private long openRangId = -1;
    /**
     * Kept in a field so that onDestroyView can dismiss a dialog that is still showing.
     */
    private MessageDialog exitDialog;

    /**
     * Cover URL from a successful upload in onResult; submit sends it as the logo only when it is
     * non-empty.
     */
    private String avatarUrl;
    /**
     * Created lazily by popFragment and cancelled and cleared in onDestroyView.
     */
    private ImagePicker imageUploader;
    /**
     * Column categories copied from the column screen result. submit requires at least one. When
     * the list is non-empty, a column click reopens the screen prefilled with it instead of
     * fetching a new list.
     */
    private ArrayList<CategoryResp.Category> categories;
    /**
     * Subscribe entries from the tag screen (request 2). submit maps their types "5", "7" and "8"
     * onto range, subject flag and subject fields, and the column click takes the subject id from
     * them.
     */
    private List<CourseSubscribeResp.UserSubscribe> tags;

    private OptionPicker openRangMenu;

    private View columnLayout;
    private TextView columnText;

    private View openRangLayout;
    private TextView openRangText;

    /**
     * School returned by the attribute screen (request 4). A school type of "500000000" switches
     * tag selection to CourseTagFragment and makes submit require selectedCategories instead of
     * tags.
     */
    private SchoolResponse.School courseInfo;

    /**
     * Tags returned by CourseTagFragment (request 5). They are cleared when a school with a
     * different type is picked.
     */
    private List<CategoryResp.Category> selectedCategories;

    private OptionPicker sortMenu;
    private TextView sortText;
    private EditText teachingTimeEdit;
    private EditText teachingPlaceEdit;
    private FaceEditText introEdit;
    /**
     * Set to "1" or "2" by the sort menu. It is sent only when the sort label shows text.
     */
    private String sortType;//课程分类
    /**
     * Read from the fragment arguments in onCreate and passed on to the attribute screen.
     */
    private boolean createByApply;

    //显示课程分类
    private void showSortMenu() {
        // Returning early while the menu is up stops a second tap from opening it again on top.
        if (sortMenu != null && sortMenu.isShowing()) {
            return;
        }

        if (sortMenu == null) {
            sortMenu = new OptionPicker(getActivity());
            sortMenu.setOnOptionSelectedListener(this);
        }
        // The picker is reused, so its items are cleared first; without this, every opening would
        // add the two items again.
        sortMenu.clearItems();
        sortMenu.addItem(1, R.string.create_national_course_sort, 1);
        sortMenu.addItem(2, R.string.create_school_course_sort, 2);

        sortMenu.show();
    }


    /**
     * Replaces categories with new objects that carry only name and type. A null list leaves the
     * earlier categories in place.
     */
    private void copyCategories(ArrayList<CategoryResp.Category> list) {
        if (list != null) {
            categories = new ArrayList<>();
            for (CategoryResp.Category category : list) {
                CategoryResp.Category newCate = new CategoryResp.Category();
                newCate.setName(category.getName());
                newCate.setType(category.getType());
                if (categories == null) {
                    categories = new ArrayList<>();
                }
                categories.add(newCate);
            }
        }
    }

    /**
     * Relies on columnLayout and openRangLayout, which onViewCreated assigns before calling this
     * method.
     */
    private void initViews(View view) {
        //课程栏目    开放范围
        UIAction.setBackgroundKeepPadding(columnLayout, R.drawable.bg_pref_item_divider);
        UIAction.setBackgroundKeepPadding(openRangLayout, R.drawable.bg_pref_item_divider);

        View sectionView = view.findViewById(R.id.section_view);
        sectionView.setVisibility(View.GONE);

        //课程分类
        View sortView = view.findViewById(R.id.sort_view);
        sortView.setVisibility(View.VISIBLE);
        sortView.setOnClickListener(this);
        sortText = sortView.findViewById(R.id.value);
        UIAction.setKeyTextRes(sortView, R.string.create_course_sort);
        UIAction.setValueHintRes(sortView, R.string.hint_optional);

        //上课时间
        View teachingTimeView = view.findViewById(R.id.teaching_time_view);
        teachingTimeView.setVisibility(View.VISIBLE);
        // The arrow is hidden because the value view here is an EditText typed in place, not a
        // link to another screen.
        teachingTimeView.findViewById(R.id.arrow).setVisibility(View.GONE);
        teachingTimeEdit = teachingTimeView.findViewById(R.id.value);
        UIAction.setKeyTextRes(teachingTimeView, R.string.create_course_teaching_time);
        UIAction.setValueHintRes(teachingTimeView, R.string.hint_optional);

        //上课地点
        View teachingPlaceView = view.findViewById(R.id.teaching_place_view);
        teachingPlaceView.setVisibility(View.VISIBLE);
        teachingPlaceView.findViewById(R.id.arrow).setVisibility(View.GONE);
        teachingPlaceEdit = teachingPlaceView.findViewById(R.id.value);
        UIAction.setKeyTextRes(teachingPlaceView, R.string.create_course_teaching_place);
        UIAction.setValueHintRes(teachingPlaceView, R.string.hint_optional);

        //课程简介
        View courseIntroductionView = view.findViewById(R.id.course_introduction_view);
        courseIntroductionView.setVisibility(View.VISIBLE);
        UIAction.setKeyTextRes(courseIntroductionView, R.string.create_course_introduction);
        courseIntroductionView.findViewById(R.id.arrow).setVisibility(View.GONE);

        //课程简介编辑框
        View inputView = view.findViewById(R.id.input_view);
        UIAction.setBackgroundKeepPadding(inputView, R.drawable.bg_item_normal);
        inputView.setVisibility(View.VISIBLE);

        // The intro box gets the emoji face size and an image span watcher. Its layout params are
        // copied and their margins set to zero.
        introEdit = (FaceEditText) view.findViewById(R.id.text);
        introEdit.setFaceSize(EmojiSpanHelper.FaceParserFactory.getFaceSize(getActivity()));
        introEdit.addTextChangedListener(new BorderedImageSpan.ImageSpanTextWatcher(getActivity()));
        introEdit.addWatcher();
        introEdit.setHint(R.string.home_work_manage_input_tip);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(introEdit.getLayoutParams());
        params.setMargins(0, 0, 0, 0);
        introEdit.setLayoutParams(params);
    }

    /**
     * An empty URL or unmounted external storage shows the default cover. Otherwise the thumbnail
     * URL is loaded with a circle post-processor, and the default cover is shown while loading,
     * for an empty URI and on failure.
     */
    private void loadAvatar(String url) {
        if (!StringUtils.isEmpty(url) && FileUtil.isExternalStorageMounted()) {

            DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
            builder.resetViewBeforeLoading(true).cacheInMemory(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY);

            builder.showImageOnLoading(R.drawable.ic_course_cover_small);
            builder.showImageForEmptyUri(R.drawable.ic_course_cover_small);
            builder.showImageOnFail(R.drawable.ic_course_cover_small);

            builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));

            DisplayImageOptions imageOptions = builder.build();


            String thumbUrl = UrlHelper.ApiUrls.getThumbUrl(url);
            ImageLoaderUtils.displayImageWithOptions(avatarView, thumbUrl, imageOptions);
        } else {
            // Cancelling first keeps an earlier load that is still running from replacing the
            // default cover once it finishes.
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(R.drawable.ic_course_cover_small);
        }
    }

    /**
     * Returns the single ImagePicker, creating it on first use with this fragment as all three
     * callbacks and a 64 by 45 crop size.
     */
    private ImagePicker popFragment() {
        if (imageUploader == null) {
            imageUploader = new ImagePicker(getActivity(), this, this, this);
            imageUploader.setCropSize(64, 45);
        }
        return imageUploader;
    }

    /**
     * Returns true when any listed text view holds text, which means there are edits to confirm
     * before leaving. Only these text views are checked; the cover image and the column label are
     * not.
     */
    private boolean finishActivity() {
        if ((introEdit != null && introEdit.length() > 0)
                || (groupNameText != null && !StringUtils.isEmpty(groupNameText.getText().toString()))
                || (attributeText != null && !StringUtils.isEmpty(attributeText.getText().toString()))
                || (tagText != null && !StringUtils.isEmpty(tagText.getText().toString()))
                || (openRangText != null && !StringUtils.isEmpty(openRangText.getText().toString()))
                || (teachingTimeEdit != null && !StringUtils.isEmpty(teachingTimeEdit.getText().toString()))
                || (teachingPlaceEdit != null && !StringUtils.isEmpty(teachingPlaceEdit.getText().toString()))
                || (sortText != null && !StringUtils.isEmpty(sortText.getText().toString()))) {
            return true;
        }
        return false;
    }

    /**
     * Each check shows a toast and returns at the first failure, in this order: name, school
     * attribute, tags, column categories, open range. Example: with school type "500000000" and no
     * selectedCategories, the tag toast appears even when tags is set.
     */
    private void submit() {
        String name = groupNameText.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.course_group_add_name));
            return;
        }
        String attribute = attributeText.getText().toString().trim();
        if (StringUtils.isEmpty(attribute)) {
            showShortToast(getStringWithArg(R.string.teacher_development_archive_input, R.string.course_group_attribute_rang));
            return;
        }
        // The school type is compared as a string with "500000000".
        if (courseInfo!= null && String.valueOf(500000000).equals(courseInfo.getSchoolType()) ) {
            if ( selectedCategories == null || selectedCategories.isEmpty() ) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.course_group_add_tag));
                return;
            }
        }else if (tags == null || tags.isEmpty()) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.course_group_add_tag));
            return;
        }
        if (categories == null || categories.isEmpty()) {
            showShortToast(R.string.course_group_column_empty_toast);
            return;
        }
        if (openRangId == -1) {
            showShortToast(getStringWithArg(R.string.teacher_development_archive_input, R.string.course_group_add_open_rang));
            return;
        }

        // This local courseInfo hides the school field of the same name, so the school is reached
        // through this.courseInfo below.
        CourseSubscribeResp.CourseInfo courseInfo = new CourseSubscribeResp.CourseInfo();
        if (!StringUtils.isEmpty(avatarUrl)) {
            courseInfo.setLogo(avatarUrl);
        }
        courseInfo.setName(name);
        if (tags != null) {
            // When several entries share a type, the last one wins. A null subscribe id leaves
            // that field unset, but the subject name is still copied for type "8".
            for (CourseSubscribeResp.UserSubscribe tag : tags) {
                String type = tag.getType();
                if ("5".equals(type)) {
                    if (tag.getSubscribeId() != null) {
                        courseInfo.setRangId(tag.getSubscribeId());
                    }
                } else if ("7".equals(type)) {
                    if (tag.getSubscribeId() != null) {
                        courseInfo.setSubjectFlagId(tag.getSubscribeId());
                    }
                } else if ("8".equals(type)) {
                    if (tag.getSubscribeId() != null) {
                        courseInfo.setSubjectId(tag.getSubscribeId());
                    }

                    courseInfo.setSubjectName(tag.getName());
                }
            }
        }
        //标签
        if (this.selectedCategories != null) {
            courseInfo.setTags(selectedCategories);
        }
        if (this.courseInfo != null && this.courseInfo.getId() != null) {
            courseInfo.setSchoolId(this.courseInfo.getId());
        }
        courseInfo.setIsOpen(openRangId);
        courseInfo.setCategorys(categories);
        // The sort is sent only when the label shows a choice; a null sortType becomes an empty
        // string.
        if (sortText!= null && !StringUtils.isEmpty(sortText.getText().toString())){
            courseInfo.setSort(StringUtils.nullToEmpty(sortType));
        }
        if (teachingTimeEdit!= null && !StringUtils.isEmpty(teachingTimeEdit.getText().toString())){
            courseInfo.setTeachingTime(StringUtils.nullToEmpty(teachingTimeEdit.getText().toString()));
        }
        if (teachingPlaceEdit!= null && !StringUtils.isEmpty(teachingPlaceEdit.getText().toString())){
            courseInfo.setTeachingPlace(StringUtils.nullToEmpty(teachingPlaceEdit.getText().toString()));
        }
        if (introEdit!= null && !StringUtils.isEmpty(introEdit.getText().toString())){
            courseInfo.setDescription(StringUtils.nullToEmpty(introEdit.getText().toString()));
        }

        CourseSubscribeResp resp = new CourseSubscribeResp();
        resp.setCourse(courseInfo);

        // The reply arrives in onResponse under request id 256, which dismisses this loading view.
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.addCourseGroup(resp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Follows the same reuse and clear pattern as showSortMenu. onOptionSelected turns the picked
     * item into openRangId and its label.
     */
    private void showOpenRangMenu() {
        if (openRangMenu != null && openRangMenu.isShowing()) {
            return;
        }

        if (openRangMenu == null) {
            openRangMenu = new OptionPicker(getActivity());
            openRangMenu.setOnOptionSelectedListener(this);
        }
        openRangMenu.clearItems();
        openRangMenu.addItem(1, R.string.course_group_menu_item_school, 2);
        openRangMenu.addItem(2, R.string.course_group_menu_item_close, 0);

        openRangMenu.show();
    }

    /**
     * Returns true to consume Back while the discard dialog is showing. Returns false so the host
     * handles Back when the form has no text.
     */
    @Override
    public boolean onBackPressed() {
        if (finishActivity()) {
            exitDialog = UIAction.createCancelEditDialog((Context) getActivity(), (DialogInterface.OnClickListener) this);
            exitDialog.show();
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_course_group, container, false);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Menus are told apart by identity. An id not listed leaves the earlier value and label
        // unchanged.
        int index = item.getId();
        if (picker == openRangMenu) {
            switch (index) {
                case 1:
                    openRangId = 2;
                    openRangText.setText(R.string.course_group_menu_item_school);
                    break;
                case 2:
                    openRangId = 0;
                    openRangText.setText(R.string.course_group_menu_item_close);
                    break;
            }
        } else if (picker == sortMenu) {//课程分类
            switch (index) {
                case 1:
                    sortText.setText(R.string.create_national_course_sort);
                    sortType = "1";
                    break;
                case 2:
                    sortText.setText(R.string.create_school_course_sort);
                    sortType = "2";
                    break;
            }
        }
    }

    /**
     * Hands the picked file to checkImage, which shows the uploading text; the outcome comes back
     * through onResult.
     */
    @Override
    public void onPicked(ImagePicker imagePicker, String url) {
        imagePicker.checkImage(url, R.string.uploading_cover_page, false);
    }

    @Override
    public void onResult(ImagePicker imagePicker, String result, Response response) {
        // A non-empty result is the uploaded URL and becomes the new cover. An empty result shows
        // the message carried by the response.
        dismissProgress();
        if (!StringUtils.isEmpty(result)) {
            avatarUrl = result;
            loadAvatar(avatarUrl);
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        popFragment().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, since the views and the
        // activity may no longer be usable.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // This reply answers the category fetch started from the column click. On code 1 the
            // list is passed as JSON to the column screen under request 3. Any other code is
            // ignored without a message, because that path shows no progress view to dismiss.
            case 1286: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                Intent intent = NormalActivity.courseColumnIntent(getActivity());
                intent.putExtra("text", resp.toJsonString());
                startActivityForResult(intent, 3);
                break;
            }
            // Reply to submit. On code 1 the screen finishes with an empty result intent;
            // otherwise the server message is shown and the form stays as it is.
            case 256:
                dismissProgress();

                GroupResp baseResp = (GroupResp) response.getData();
                if (baseResp != null && baseResp.getCode() == 1) {
                    setResultAndFinish(new Intent());

                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onResponse(response);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Codes 7001 to 7003 go to the image picker before the result code is checked, so the
        // picker also sees cancelled results.
        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003:
                popFragment().onActivityResult(requestCode, resultCode, data);
                return;
        }
        // Every non-OK result stops here, so the cases below see only RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }


        switch (requestCode) {
            case 1: {
                if (data == null) {
                    return;
                }
                String name = data.getStringExtra("text");
                groupNameText.setText(StringUtils.nullToEmpty(name));
                break;
            }
            // Builds the label from the names of the type "5", "7" and "8" entries, joined by
            // spaces. Example: range "A", no flag, subject "B" gives "A B". Empty or unparsable
            // data clears the label but keeps the earlier tags field.
            case 2: {
                if (data == null) {
                    return;
                }
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    tagText.setText("");
                    return;
                }
                CourseSubscribeResp tagResp = CourseSubscribeResp.parseJson(json);
                if (tagResp == null) {
                    tagText.setText("");
                    return;
                }
                List<CourseSubscribeResp.UserSubscribe> tags = tagResp.getUserSubscribes();
                if (tags == null || tags.isEmpty()) {
                    tagText.setText("");
                    return;
                }
                String rang = null;
                String subjectFlag = null;
                String subject = null;
                for (CourseSubscribeResp.UserSubscribe tag : tags) {
                    String type = tag.getType();
                    if ("5".equals(type)) {
                        rang = tag.getName();
                    } else if ("7".equals(type)) {
                        subjectFlag = tag.getName();
                    } else if ("8".equals(type)) {
                        subject = tag.getName();
                    }
                }
                StringBuilder builder = new StringBuilder();
                if (!StringUtils.isEmpty(rang)) {
                    builder.append(rang);
                }
                if (!StringUtils.isEmpty(subjectFlag)) {
                    builder.append(" ");
                    builder.append(subjectFlag);
                }
                if (!StringUtils.isEmpty(subject)) {
                    builder.append(" ");
                    builder.append(subject);
                }
                tagText.setText(builder);
                this.tags = tags;
                break;
            }
            // The label shows only the first category's name, while copyCategories stores the
            // whole list. Failure branches blank the label but leave categories unchanged.
            case 3: {
                if (data == null) {
                    columnText.setText("");
                    return;
                }
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    columnText.setText("");
                    return;
                }

                CategoryResp resp = CategoryResp.parseJson(json);
                if (resp == null) {
                    columnText.setText("");
                    return;
                }

                ArrayList<CategoryResp.Category> list = resp.getCategorys();
                if (list == null || list.isEmpty()) {
                    columnText.setText("");
                    return;
                }
                CategoryResp.Category category = list.get(0);
                if (category == null) {
                    columnText.setText("");
                    return;
                }

                columnText.setText(StringUtils.nullToEmpty(category.getName()));
                copyCategories(list);
                break;
            }
            case 4: {
                if (data == null) {
                    return;
                }
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    return;
                }

                SchoolResponse.School schoolResp = SchoolResponse.School.parse(json);
                if (schoolResp == null) {
                    return;
                }

                // Choosing the same school id again changes nothing, so the tags already chosen
                // for it are kept.
                if (courseInfo != null && courseInfo.getId() != null
                        && courseInfo.getId().equals(schoolResp.getId())) {
                    return;
                }
                // A different school type changes the tag source (see the "500000000" branch), so
                // earlier tags of both kinds are cleared.
                if (courseInfo != null) {
                    if (!StringUtils.nullToEmpty(courseInfo.getSchoolType()).equals(StringUtils.nullToEmpty(schoolResp.getSchoolType()))) {
                        //清空所选标签
                        tagText.setText("");
                        selectedCategories = null;
                        tags = null;
                    }
                }

                courseInfo = schoolResp;
                // The label is the school name, two spaces, then the school type name.
                attributeText.setText(courseInfo.getName() + "  " + StringUtils.nullToEmpty(courseInfo.getSchoolTypeName()));
                break;
            }
            // The selection comes back under the key "json", not "text". An empty string leaves
            // the earlier selection and label. The label lists each name followed by a space.
            case 5:
                String selectedStr = data.getStringExtra("json");
                if (StringUtils.isNotEmpty(selectedStr)) {
                    selectedCategories = Utility.parseArrayList(selectedStr, CategoryResp.Category.class);
                    StringBuilder builder = new StringBuilder();
                    for (CategoryResp.Category category : selectedCategories) {
                        builder.append(category.getName());
                        builder.append(" ");
                    }
                    tagText.setText(builder);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is not examined, so any button click reported by the discard dialog
        // closes the screen.
        if (dialog != null) {
            finishCurrent();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes each click by view id to the matching picker, child screen or action.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            if (finishActivity()) {
                exitDialog = UIAction.createCancelEditDialog((Context) getActivity(), (DialogInterface.OnClickListener) this);
                exitDialog.show();
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.user_avatar) {
            if (!Utility.checkSdcardAvailable((Context) getActivity())) {
                return;
            }
            popFragment().showSheet();
        } else if (id == R.id.group_name_layout) {
            if (groupNameText == null) {
                return;
            }
            String name = groupNameText.getText().toString().trim();
            // The current trimmed name is passed in so that the edit screen opens with it. The
            // result returns under request 1.
            Intent intent = EditCRMClientInfoField.createIntent(getActivity(), R.id.group_name);
            String title = getString(R.string.course_group_add_name);
            EditSingleText.putTextExtras(intent, title, name, getString(R.string.hint_input_what, title),
                    R.string.course_group_add_name_hint, null, 1, true, 24);
            startActivityForResult(intent, 1);
        } else if (id == R.id.group_attribute_layout) {
            Intent intent = NormalActivity.courseAttributeIntent(getActivity());
            intent.putExtra("create_course_by_apply ", createByApply);
            startActivityForResult(intent, 4);
        } else if (id == R.id.course_group_add_rang_layout) {
            // The school type picks both the screen and the request code. Type "500000000" opens
            // CourseTagFragment for that school id under request 5; every other case, including no
            // school, opens the general tag screen under request 2.
            Intent intent;
            int requestCode;
            if (courseInfo!= null && String.valueOf(500000000).equalsIgnoreCase(courseInfo.getSchoolType()) ) {
                intent= CourseTagFragment.createIntent(getActivity(),String.valueOf(courseInfo.getId()));
                requestCode=5;
            }else {
                intent = NormalActivity.courseTagIntent(getActivity());
                intent.putExtra("title", getString(R.string.course_group_add_tag));
                intent.putExtra("is_manager", true);
                requestCode=2;
            }
            startActivityForResult(intent, requestCode);
        } else if (id == R.id.course_group_add_open_rang_layout) {
            showOpenRangMenu();
        } else if (id == R.id.course_group_add_column_layout) {
            // Takes the subscribe id of the last type "8" tag as a string. Example: subscribeId 12
            // gives "12".
            String xqdm = null;
            if (Utility.isNotEmpty(tags)) {
                for (CourseSubscribeResp.UserSubscribe tag : tags) {
                    if ("8".equals(tag.getType())) {
                        if (tag.getSubscribeId() != null) {
                            xqdm = String.valueOf(tag.getSubscribeId());
                        }
                    }
                }
            }
            // With a subject known and no categories yet, the category list is fetched first, and
            // onResponse opens the column screen. No loading view is shown for this request.
            if (!StringUtils.isEmpty(xqdm) && (categories == null || categories.isEmpty())) {
                ensureHandler();
                CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
                manager.getVersionCategoryList(getCurrentUserId(), xqdm, 0, false, "", false, new WeakRefResponseListener(this));
                return;
            }

            Intent intent = NormalActivity.courseColumnIntent(getActivity());
            if (categories != null && !categories.isEmpty()) {
                CategoryResp resp = new CategoryResp();
                resp.setCategorys(categories);
                intent.putExtra("text", resp.toJsonString());
            }
            startActivityForResult(intent, 3);
        } else if (id == R.id.title_right_img_btn) {
            submit();
        }else if (id == R.id.sort_view) {
            showSortMenu();
        }
    }

    /**
     * The argument key must match the string used when forwarding the flag in onClick exactly, or
     * the flag reads as false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        createByApply = bundle.getBoolean("create_course_by_apply ", false);
    }

    /**
     * Pickers, the uploader and the dialog are closed and set to null, so the lazy getters build
     * fresh ones for the next view. sortMenu is destroyed rather than only dismissed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (openRangMenu != null) {
            if(openRangMenu.isShowing()) {
                openRangMenu.dismiss();
            }
            openRangMenu = null;
        }
        if (imageUploader != null) {
            imageUploader.cancel();
            imageUploader = null;
        }
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
        if (sortMenu != null) {
            sortMenu.destroy();
            sortMenu = null;
        }
    }

    /**
     * Binds every row and its click listener before initViews runs, because initViews uses
     * columnLayout and openRangLayout. loadAvatar with an empty string shows the default cover.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.course_group_add_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        view.findViewById(R.id.user_avatar).setOnClickListener(this);
        avatarView = (ImageView) view.findViewById(R.id.avatar);

        view.findViewById(R.id.group_name_layout).setOnClickListener(this);
        groupNameText = (TextView) view.findViewById(R.id.group_name);

        view.findViewById(R.id.group_attribute_layout).setOnClickListener(this);
        attributeText = (TextView) view.findViewById(R.id.group_attribute);

        view.findViewById(R.id.course_group_add_rang_layout).setOnClickListener(this);
        tagText = (TextView) view.findViewById(R.id.course_group_add_rang);

        columnLayout = view.findViewById(R.id.course_group_add_column_layout);
        columnLayout.setOnClickListener(this);
        columnText = (TextView) view.findViewById(R.id.course_group_add_column);

        openRangLayout = view.findViewById(R.id.course_group_add_open_rang_layout);
        openRangLayout.setOnClickListener(this);
        openRangText = (TextView) view.findViewById(R.id.course_group_add_open_rang);

        // 默认头像
        loadAvatar("");

        initViews(view);
    }
}
