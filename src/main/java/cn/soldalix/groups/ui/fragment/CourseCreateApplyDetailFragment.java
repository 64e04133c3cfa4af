/*
 * Shows one course-creation application loaded from the server and, depending on its audit state
 * and how the screen was opened, lets the viewer approve or reject it, or edit, resubmit or delete
 * it. onCreate reads the course number and mode flag, onViewCreated binds every row in a read-only
 * state, and onActivityCreated requests the detail, whose reply reaches handleResponse and is
 * applied by bindCourseDetail. bindCourseDetail sets the mode flags that onClick later reads to
 * choose which screen to open, and enableEditing unlocks the rows. Option menus, the cover picker
 * and child screens write their results into fields that submitApply validates and sends.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.AuditPayload;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PrefItemView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 课程审核详情
 */
@FragmentName("CourseCreateApplyDetailFragment")
public class CourseCreateApplyDetailFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener
        , ImagePicker.PickCallback, ImagePicker.ResultCallback {

    // 根布局
    private View rootView;

    //课程的ID
    private String courseNumber;

    /**
     * Shown instead of scrollView when the detail request fails or the reply carries no course;
     * the two views are always toggled together.
     */
    private View emptyView;
    private ScrollView scrollView;

    //显示课程封面
    private ImageView avatarImage;
    //显示课程封面布局
    private PrefItemView userAvatarItem;

    // 课程名称
    private EditText groupNameEdit;

    // 课程名称布局
    private View groupNameView;

    // 课程属性
    private TextView attributeText;

    // 课程属性布局
    private View groupAttributeView;

    // 课程标签
    private TextView tagText;

    // 课程标签布局
    private View courseTagView;

    // 课程栏目布局
    private View courseColumnView;

    // 课程类型
    private View sortView;
    // 课程类型
    private TextView sortText;
    /**
     * Course type code sent on submit: "1" or "2", set from the loaded course or from menu
     * positions 3 and 4 in onOptionSelected; null until one of those runs.
     */
    private String sortCode;

    // 课程开放范围布局
    private View openRangeView;

    // 课程开放范围
    private TextView openRangeText;

    /**
     * -1 means no open range has been chosen yet, and submitApply refuses to send while it stays
     * -1; otherwise it holds 1, 2 or 0 as mapped in onOptionSelected and bindCourseDetail.
     */
    private long openRangeType = -1;

    //教学时间布局
    private View teachingTimeView;

    //教学时间
    private TextView teachingTimeText;

    // 课程教学地点布局
    private View teachingPlaceView;

    // 课程教学地点
    private TextView teachingPlaceText;

    // 课程介绍布局
    private View introductionView;

    // 课程介绍输入等布局
    private View inputView;

    // 课程介绍
    private FaceEditText introEditText;

    //申请结果
    private TextView applyResultText;

    //操作布局
    private View actionsView;

    //同意
    private Button agreeButton;

    //不同意
    private Button disagreeButton;

    //删除
    private View deleteView;

    /**
     * The loaded reply, kept so that submitApply can change and resend the same object rather than
     * build a new one, which keeps any fields this screen does not show.
     */
    private CourseSubscribeResp courseDetail;

    // 选择课程栏目对象
    private CategoryResp categoryResp;

    // 群编号
    private String groupNumber;

    // 课程封面
    private String uploadedCoverUrl;

    // 上传课程封面
    private ImagePicker coverUploader;

    // 处于审核状态
    private boolean waitingApprovalFlag;

    // 处于驳回状态
    private boolean rejectedFlag;

    // 处于可编辑状态
    private boolean editableFlag;

    //从申请结果点击详情，查看该课程详情
    private boolean viewDetailBeforeApply;

    // 选项菜单
    private OptionPicker optionsPopup;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; every view lookup happens
        // later in onViewCreated.
        return inflater.inflate(R.layout.course_create_apply_detail, container, false);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // One picker instance serves both menus, so the item ids are distinct across them: 0 to 2
        // come only from the open-range menu and 3 and 4 only from the sort menu, which lets one
        // chain handle both.
        int position = item.getId();
        if (picker == optionsPopup) {
            if (position == 0) {
                // Menu position and stored value differ: position 0 stores 1, position 1 stores 2
                // and position 2 stores 0, the same codes bindCourseDetail reads back from
                // getIsOpen.
                openRangeType = 1;
                openRangeText.setText(R.string.course_group_menu_item_open);
            } else if (position == 1) {
                openRangeType = 2;
                openRangeText.setText(R.string.course_group_menu_item_school);
            } else if (position == 2) {
                openRangeType = 0;
                openRangeText.setText(R.string.course_group_menu_item_close);
            } else if (position == 3) {
                sortText.setText(R.string.create_national_course_sort);
                sortCode = "1";
            } else if (position == 4) {
                sortText.setText(R.string.create_school_course_sort);
                sortCode = "2";
            }
        }
    }

    @Override
    public void onPicked(ImagePicker picker, String filePath) {
        // Called once the user has chosen a file; checkImage runs with the uploading text, and the
        // outcome returns through onResult.
        picker.checkImage(filePath, R.string.uploading_cover_page, false);
    }

    @Override
    public void onResult(ImagePicker picker, String response, Response r) {
        // The progress shown for the upload is dismissed first, so it closes on both success and
        // failure.
        dismissProgress();
        // A non-empty response is taken as the uploaded cover address; it is kept for submitApply
        // and shown right away, while an empty one shows the error carried by r.
        if (!StringUtils.isEmpty(response)) {
            uploadedCoverUrl = response;
            loadCover(uploadedCoverUrl);
        } else {
            UIAction.showResponseMessage(this, getActivity(), r, 0);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment has been detached; without this guard
        // getActivity() and the views used below could be unusable.
        if (!isAdded()) {
            return;
        }
        // Each request is told apart only by the id in its request info; unknown ids fall through
        // to the base class.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 256: {
                // Each action branch dismisses the progress dialog opened when its request was
                // sent, before checking the result.
                dismissProgress();
                BaseResp baseResp = (BaseResp) response.getData();
                // Only a non-null reply with code 1 counts as success; anything else shows the
                // server or network message and keeps the screen open.
                if (baseResp == null || baseResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    finishCurrent();
                }
            }
            break;

            //获取课程信息
            case 295: {
                // The detail load shows no progress dialog, so this branch has none to dismiss; on
                // failure the empty view replaces the form.
                CourseSubscribeResp resp = (CourseSubscribeResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    emptyView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                } else {
                    bindCourseDetail(resp);
                }
            }
            break;
            case 296: {
                dismissProgress();
                BaseResp baseResp = (BaseResp) response.getData();
                if (baseResp == null || baseResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    // Unlike the other success branches this one returns a result to the caller
                    // before closing.
                    setResultAndFinish(new Intent());
                }
            }
            break;
            case 321: {
                dismissProgress();
                // This reply is cast to GroupResp but only its code is checked.
                GroupResp baseResp = (GroupResp) response.getData();
                if (baseResp == null || baseResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    finishCurrent();
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * 绑定课程详情
     *
     * @param resp 课程详情
     */
    private void bindCourseDetail(CourseSubscribeResp resp) {
        // Stored before the null check, so submitApply can reuse the reply even when it has no
        // course.
        courseDetail = resp;
        CourseSubscribeResp.CourseInfo info = resp.getCourse();
        if (info == null) {
            emptyView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            return;
        } else {
            emptyView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        // The group id is needed by the column and delete actions in onClick; the column action
        // does nothing while it is empty.
        groupNumber = info.getGroupId();

        AuditPayload.AuditInfo extraDetail = info.getAudit();
        if (extraDetail != null) {
            // The status number and viewDetailBeforeApply together pick the mode; status values
            // not listed below change nothing.
            Integer status = extraDetail.getIsAudit();
            if (status != null) {
                if (!viewDetailBeforeApply) {
                    // Opened without the view flag, statuses 1, 2 and 3 only show the server's
                    // describe text, and status 0 shows the agree and disagree buttons.
                    if (status == 2 || status == 1 || status == 3) {
                        applyResultText.setVisibility(View.VISIBLE);
                        applyResultText.setText(StringUtils.safeString(extraDetail.getDescribe()));
                    } else if (status == 0) {
                        applyResultText.setVisibility(View.GONE);
                        actionsView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Opened with the view flag, status 1 unlocks editing, 2 sets rejectedFlag and
                    // shows the describe text, and 0 sets waitingApprovalFlag and shows a waiting
                    // message; the two flags later keep the column row from opening the edit
                    // screen.
                    if (status == 1) {
                        // The flag must be set here, before the field rows below are bound,
                        // because each empty optional row stays visible only when editableFlag is
                        // already true.
                        editableFlag = true;
                        enableEditing();
                    } else if (status == 2) {
                        rejectedFlag = true;
                        applyResultText.setVisibility(View.VISIBLE);
                        applyResultText.setText(StringUtils.safeString(extraDetail.getDescribe()));
                    } else if (status == 0) {
                        waitingApprovalFlag = true;
                        applyResultText.setVisibility(View.VISIBLE);
                        applyResultText.setText(R.string.create_course_wait_apply_result);
                    }
                }
            }
        } else {
            // Without audit data no buttons are shown and no mode flag is set, so the screen stays
            // read-only.
            actionsView.setVisibility(View.GONE);
        }
        // logo
        loadCover(info.getLogo());

        if (!StringUtils.isEmpty(info.getName())) {
            groupNameEdit.setText(info.getName());
        } else {
            groupNameView.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(info.getSchoolName())) {
            attributeText.setText(info.getSchoolName());
        } else {
            // An empty school name keeps the row visible only when editing, so the user can still
            // see that the field is empty; in read-only mode the value text is hidden.
            attributeText.setVisibility(editableFlag ? View.VISIBLE : View.GONE);
        }

        // The tag line needs the grade: subject and version are appended only after it. Example:
        // grade "G", subject "S", no version gives "G S"; with no grade the whole row is hidden
        // even if a subject exists.
        StringBuilder builder = null;
        if (!StringUtils.isEmpty(info.getGradeName()) && builder == null) {
            builder = new StringBuilder();
            builder.append(info.getGradeName());
        }
        if (!StringUtils.isEmpty(info.getSubjectName()) && builder != null) {
            builder.append(" ").append(info.getSubjectName());
        }
        if (!StringUtils.isEmpty(info.getVersionName()) && builder != null) {
            builder.append(" ").append(info.getVersionName());
        }
        if (builder != null) {
            tagText.setText(builder.toString());
        } else {
            courseTagView.setVisibility(View.GONE);
        }

        Long isOpen = info.getIsOpen();
        // Values other than 1, 2 and 0 leave openRangeType at -1 and the text empty, so
        // submitApply would then ask the user to choose a range.
        if (info.getIsOpen() != null) {
            if (isOpen == 1) {
                openRangeType = 1;
                openRangeText.setText(R.string.course_group_menu_item_open);
            } else if (isOpen == 2) {
                openRangeType = 2;
                openRangeText.setText(R.string.course_group_menu_item_school);
            } else if (isOpen == 0) {
                openRangeType = 0;
                openRangeText.setText(R.string.course_group_menu_item_close);
            }
        } else {
            openRangeView.setVisibility(View.GONE);
        }

        // The categories are wrapped in a CategoryResp so the column screen and submitApply can
        // use it; with none the row is hidden and submitApply will refuse to send.
        if (info.getCategorys() != null && !info.getCategorys().isEmpty()) {
            categoryResp = new CategoryResp();
            categoryResp.setCategorys((ArrayList) info.getCategorys());
        } else {
            courseColumnView.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(info.getCourseType())) {
            if (!StringUtils.isEmpty(info.getCourseType())) {
                sortCode = info.getCourseType();
                // Any type other than "1" is shown as the school course type, but the original
                // code is still kept in sortCode.
                sortText.setText(StringUtils.isEqual("1", info.getCourseType())
                        ? R.string.create_national_course_sort : R.string.create_school_course_sort);
            }
        } else {
            sortView.setVisibility(editableFlag ? View.VISIBLE : View.GONE);
        }

        if (!StringUtils.isEmpty(info.getSessionTime())) {
            teachingTimeText.setText(info.getSessionTime());
        } else {
            teachingTimeView.setVisibility(editableFlag ? View.VISIBLE : View.GONE);
        }

        if (!StringUtils.isEmpty(info.getAddress())) {
            teachingPlaceText.setText(info.getAddress());
        } else {
            teachingPlaceView.setVisibility(editableFlag ? View.VISIBLE : View.GONE);
        }

        if (!StringUtils.isEmpty(info.getDescription())) {
            introEditText.setText(info.getDescription());
        } else {
            // Both the label row and the input box of the introduction are hidden together when it
            // is empty and not editable.
            introductionView.setVisibility(editableFlag ? View.VISIBLE : View.GONE);
            inputView.setVisibility(editableFlag ? View.VISIBLE : View.GONE);
        }
    }

    private void loadCover(String coverUrl) {
        ImageView image = avatarImage;
        // With no address or no mounted external storage, any pending load for this view is
        // cancelled first so that a late result cannot overwrite the placeholder.
        if (StringUtils.isEmpty(coverUrl) || !FileUtil.isExternalStorageMounted()) {
            ImageLoaderUtils.cancelDisplayTask(image);
            image.setImageResource(R.drawable.ic_course_cover_small);
        } else {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
            // The same placeholder covers loading, empty address and failure, and
            // resetViewBeforeLoading clears the old image so a previous cover never shows while
            // the new one loads.
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY);
            builder.showImageOnLoading(R.drawable.ic_course_cover_small);
            builder.showImageForEmptyUri(R.drawable.ic_course_cover_small);
            builder.showImageOnFail(R.drawable.ic_course_cover_small);
            builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
            com.nostra13.universalimageloader.core.DisplayImageOptions options = builder.build();
            // The thumbnail address is derived from the given one, so both server values and the
            // freshly uploaded address are shown as thumbnails.
            coverUrl = UrlHelper.ApiUrls.getThumbUrl(coverUrl);
            ImageLoaderUtils.displayImageWithOptions(image, coverUrl, options);
        }
    }

    /**
     * 显示菜单列表
     */
    private void showOptionsMenu(boolean openRange) {
        // Ignores a second tap while the menu is open, so the item list is not rebuilt under the
        // user.
        if (optionsPopup != null && optionsPopup.isShowing()) {
            return;
        }
        if (optionsPopup == null) {
            optionsPopup = new OptionPicker(getActivity());
            optionsPopup.setOnOptionSelectedListener(this);
        }
        // The single picker is reused for both menus, so its old items must be cleared before the
        // new set is added.
        optionsPopup.clearItems();
        if (openRange) {
            // The first number is the id read back in onOptionSelected; the open-range ids 0 to 2
            // and sort ids 3 and 4 must stay distinct.
            optionsPopup.addItem(0, R.string.course_group_menu_item_open, 1);
            optionsPopup.addItem(1, R.string.course_group_menu_item_school, 2);
            optionsPopup.addItem(2, R.string.course_group_menu_item_close, 0);
        } else {
            optionsPopup.addItem(3, R.string.create_national_course_sort, 1);
            optionsPopup.addItem(4, R.string.create_school_course_sort, 2);
        }
        optionsPopup.show();
    }

    private ImagePicker getImagePicker() {
        // Created lazily and kept, because onActivityResult must route picker results to the same
        // instance that started the pick.
        if (coverUploader == null) {
            coverUploader = new ImagePicker(getActivity(), this, this, this);
            coverUploader.setCropSize(64, 45);
        }
        return coverUploader;
    }

    private void submitApply() {

        // 检查设置项
        String groupName = groupNameEdit.getText().toString().trim();
        // Checks run in order name, attribute, columns, open range, and the first failure shows
        // its toast and stops without sending.
        if (StringUtils.isEmpty(groupName)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.course_group_add_name));
            return;
        }

        if (StringUtils.isEmpty(attributeText.getText().toString().trim())) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.course_group_attribute_rang));
            return;
        }
        if (categoryResp == null || categoryResp.getCategorys() == null) {
            showShortToast(R.string.course_group_column_empty_toast);
            return;
        }

        if (openRangeType == -1) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.course_group_add_open_rang));
            return;
        }

        // 构造课程对象
        CourseSubscribeResp courseSubscribeResp = courseDetail == null ? new CourseSubscribeResp() : courseDetail;
        CourseSubscribeResp.CourseInfo courseInfo = courseDetail.getCourse() == null ? new CourseSubscribeResp.CourseInfo() : courseDetail.getCourse();
        // The cover is replaced only after a successful upload; otherwise the loaded logo is kept.
        if (!StringUtils.isEmpty(uploadedCoverUrl)) {
            courseInfo.setLogo(uploadedCoverUrl);
        }
        courseInfo.setName(groupName);
        if (openRangeType != -1) {
            courseInfo.setIsOpen(openRangeType);
        }
        courseInfo.setCategorys(categoryResp.getCategorys());

        // Optional fields are written only when their text is non-empty, so clearing a field on
        // screen leaves the loaded value in the request.
        if (sortText != null && !StringUtils.isEmpty(sortText.getText().toString())) {
            if (!StringUtils.isEmpty(sortCode)) {
                //  课程类型（1代表国家课程，2代表校本课程）
                courseInfo.setCourseType(StringUtils.safeString(sortCode));
            }
        }
        if (teachingTimeText != null && !StringUtils.isEmpty(teachingTimeText.getText().toString())) {
            courseInfo.setSessionTime(StringUtils.safeString(teachingTimeText.getText().toString()));
        }
        if (teachingPlaceText != null && !StringUtils.isEmpty(teachingPlaceText.getText().toString())) {
            courseInfo.setAddress(StringUtils.safeString(teachingPlaceText.getText().toString()));
        }
        if (introEditText != null && !StringUtils.isEmpty(introEditText.getText().toString())) {
            courseInfo.setDescription(StringUtils.safeString(introEditText.getText().toString()));
        }

        courseSubscribeResp.setCourse(courseInfo);
        ensureHandler();
        // The progress shown here is dismissed by whichever handleResponse branch receives the
        // reply.
        showLoadingWithId(R.string.submitting_data, false);
        new GroupManager(getActivity().getApplicationContext())
                .addCourseGroup(courseSubscribeResp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onDestroyView() {
        // Popup and picker are dropped along with the views they were built for; the flags are
        // reset so that a rebuilt view starts read-only until a new detail reply sets them again.
        super.onDestroyView();
        if (optionsPopup != null) {
            if (optionsPopup.isShowing()) {
                optionsPopup.dismiss();
            }
            optionsPopup = null;
        }
        if (coverUploader != null) {
            coverUploader.cancel();
            coverUploader = null;
        }
        waitingApprovalFlag = false;
        rejectedFlag = false;
        editableFlag = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists; the reply reaches handleResponse through a weak
        // listener, so this fragment is not kept alive by the request.
        String twoNumber = getCurrentUserId();

        //发送请求获取课程的详情
        ensureHandler();
        new CourseManager(getActivity()).getCourseCreateApplyDetail(
                twoNumber, courseNumber, "course_create_apply_detail", false, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // 图片选择与裁剪的结果交给封面上传处理
        if (requestCode == 7001 || requestCode == 7002 || requestCode == 7003) {
            getImagePicker().onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Code 1 is the disagree screen started from onClick; on success this screen returns a
            // result and closes.
            case 1:
                setResultAndFinish(new Intent());
                break;
            case 2:
                // 获取课程栏目的Json字符串
                if (data == null) {
                    return;
                }
                // The column edit screen returns the columns as JSON under "text"; a missing
                // extra, empty text or failed parse keeps the current categoryResp.
                String jsonColumn = data.getStringExtra("text");
                if (StringUtils.isEmpty(jsonColumn)) {
                    return;
                }
                // 解析成课程栏目对象
                CategoryResp tempCategoryResp = CategoryResp.parseJson(jsonColumn);
                if (tempCategoryResp == null) {
                    // 解析错误
                    return;
                }
                categoryResp = tempCategoryResp;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.course_column_view) {
            // 跳转到课程栏目添加或修改界面
            if (categoryResp != null && categoryResp.getCategorys() != null) {
                if (StringUtils.isEmpty(groupNumber)) {
                    return;
                }
                // Only in the view-before-apply mode, with neither the waiting nor the rejected
                // flag set, are columns edited for a result (code 2); every other case opens the
                // column view without expecting anything back.
                if (viewDetailBeforeApply && !waitingApprovalFlag && !rejectedFlag) {
                    Intent cloumn = NormalActivity.getCourseSectionEditIntent(getActivity());
                    if (categoryResp != null && categoryResp.getCategorys() != null) {
                        cloumn.putExtra("text", categoryResp.toJson());
                        cloumn.putExtra("group_number", groupNumber);
                        cloumn.putExtra("course_section_edit", false);
                    }
                    startActivityForResult(cloumn, 2);
                } else {
                    Intent cloumn = NormalActivity.getCourseColumnIntent(getActivity(), courseNumber, groupNumber, getString(R.string.course_group_add_column), "", false);
                    cloumn.putExtra("create_course_by_apply ", true);
                    startActivity(cloumn);
                }
            }
        } else if (id == R.id.agree) {
            // Approval sends a new object holding only the course id and audit status 2, not the
            // loaded detail.
            CourseSubscribeResp response = new CourseSubscribeResp();
            CourseSubscribeResp.CourseInfo info = new CourseSubscribeResp.CourseInfo();
            // Long.valueOf throws NumberFormatException here if courseNumber is not a decimal
            // number.
            info.setId(Long.valueOf(courseNumber));
            AuditPayload.AuditInfo extraDetail = new AuditPayload.AuditInfo();
            extraDetail.setIsAudit(2);
            info.setAudit(extraDetail);
            response.setCourse(info);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new CourseManager(getActivity().getApplicationContext())
                    .approveCourseCreate(getCurrentUserId(), response, new WeakRefResponseListener(this));
        } else if (id == R.id.approval_disagree) {
            // The disagree screen is started for result code 1, whose OK result onActivityResult
            // turns into finishing this screen.
            Intent intent = NormalActivity.getDisagreeIntent(getActivity(), courseNumber, "");
            EditSingleText.putTextExtras(intent, getString(R.string.approval_disagree), null,
                    getString(R.string.disagree_relation_hint), R.string.disagree_relation_hint,
                    getString(R.string.disagree_relation_hint),
                    3, true, 32);
            intent.putExtra("create_course_by_apply ", true);
            startActivityForResult(intent, 1);
        } else if (id == R.id.sort_view) {
            showOptionsMenu(false);
        } else if (id == R.id.user_avatar) {
            //设置课程封面
            if (!Utility.checkSdcardAvailable(getActivity())) {
                // The check stops the pick when storage is unavailable, before any picker is
                // created.
                return;
            }
            ImagePicker picker = getImagePicker();
            picker.showSheet();
        } else if (id == R.id.open_range_view) {
            showOptionsMenu(true);
        } else if (id == R.id.delete) {
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            // The reply is handled in handleResponse; groupNumber may still be null if the detail
            // has not loaded.
            new CourseManager(getActivity()).deleteCourseNotApply(getCurrentUserId(), courseNumber, groupNumber, new WeakRefResponseListener(this));
        } else if (id == R.id.title_right_img_btn) {
            // This button is created only in enableEditing, so it is reachable only in the
            // editable mode.
            submitApply();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must not be null here; the fragment expects to be created with its
        // arguments.
        courseNumber = args.getString("course_number");
        //从申请结果点击详情，查看该课程详情
        viewDetailBeforeApply = args.getBoolean("view_course_detial_info_before_apply_success");
        if (StringUtils.isEmpty(courseNumber)) {
            // Without a course number there is nothing to load, so the screen closes at once.
            finishCurrent();
            return;
        }
    }

    /**
     * 使课程信息可编辑
     */
    private void enableEditing() {
        // Adds the confirm button that triggers submitApply.
        UIAction.setRightImageButton(rootView, R.drawable.ic_ok, this);

        userAvatarItem.setArrowVisible(true);
        // Only the row is given the click listener; its id R.id.user_avatar is the one onClick
        // handles for picking a cover.
        userAvatarItem.setOnClickListener(this);

        // Makes the attribute row clickable, though onClick has no branch for its id.
        groupAttributeView.setOnClickListener(this);

        sortView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        sortView.setOnClickListener(this);

        openRangeView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        openRangeView.setOnClickListener(this);

        groupNameEdit.setEnabled(true);
        teachingTimeText.setEnabled(true);
        teachingPlaceText.setEnabled(true);
        introEditText.setEnabled(true);

        // The delete row is shown and made clickable only here, so deletion is offered only in the
        // editable mode.
        deleteView.setVisibility(View.VISIBLE);
        deleteView.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so that enableEditing can set the title bar button later, once the detail has
        // arrived.
        rootView = view;

        UIAction.setTitleRes(this, R.string.create_course_info);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        emptyView = view.findViewById(R.id.empty_view);
        //设置课程封面
        userAvatarItem = (PrefItemView) view.findViewById(R.id.user_avatar);
        // 封面
        avatarImage = (ImageView) view.findViewById(R.id.avatar);
        // The cover image shares this click listener, but onClick handles only R.id.user_avatar.
        avatarImage.setOnClickListener(this);

        //封面图片作为该设置项的值视图
        userAvatarItem.setValueView(avatarImage);

        //课程名称
        groupNameView = view.findViewById(R.id.group_name_view);
        UIAction.setKeyTextRes(groupNameView, R.string.course_group_add_name);
        groupNameEdit = (EditText) groupNameView.findViewById(R.id.value);

        // 课程属性
        groupAttributeView = view.findViewById(R.id.group_attribute_view);
        UIAction.setKeyTextRes(groupAttributeView, R.string.course_group_attribute_rang);
        attributeText = (TextView) groupAttributeView.findViewById(R.id.value);

        // 课程标签
        courseTagView = view.findViewById(R.id.course_tag_view);
        UIAction.setKeyTextRes(courseTagView, R.string.course_group_add_tag);
        tagText = (TextView) courseTagView.findViewById(R.id.value);


        //设置课程栏目
        courseColumnView = view.findViewById(R.id.course_column_view);
        courseColumnView.setOnClickListener(this);
        UIAction.setKeyTextRes(courseColumnView, R.string.course_group_add_column);

        //课程分类
        sortView = view.findViewById(R.id.sort_view);
        sortText = (TextView) sortView.findViewById(R.id.value);
        UIAction.setKeyTextRes(sortView, R.string.create_course_sort);
        // The hint shows the sort row as optional, matching submitApply, which does not require
        // it.
        UIAction.setValueHintRes(sortView, R.string.hint_optional);

        //课程开放范围
        openRangeView = view.findViewById(R.id.open_range_view);
        UIAction.setKeyTextRes(openRangeView, R.string.course_group_add_open_rang);
        openRangeText = (TextView) openRangeView.findViewById(R.id.value);

        //教学时间
        teachingTimeView = view.findViewById(R.id.teaching_time_view);
        UIAction.setKeyTextRes(teachingTimeView, R.string.create_course_teaching_time);
        teachingTimeText = (TextView) teachingTimeView.findViewById(R.id.value);
        UIAction.setValueHintRes(teachingTimeView, R.string.hint_optional);

        //教学地点
        teachingPlaceView = view.findViewById(R.id.teaching_place_view);
        UIAction.setKeyTextRes(teachingPlaceView, R.string.create_course_teaching_place);
        teachingPlaceText = (TextView) teachingPlaceView.findViewById(R.id.value);
        UIAction.setValueHintRes(teachingPlaceView, R.string.hint_optional);
        //课程介绍
        introductionView = view.findViewById(R.id.course_introduction_view);
        introductionView.findViewById(R.id.arrow).setVisibility(View.GONE);
        UIAction.setKeyTextRes(introductionView, R.string.create_course_introduction);

        UIAction.setBackgroundKeepPadding(introductionView, R.drawable.bg_pref_item_divider_none);

        inputView = view.findViewById(R.id.input_view);
        UIAction.setBackgroundKeepPadding(inputView, R.drawable.bg_item_normal);

        introEditText = (FaceEditText) view.findViewById(R.id.text);
        introEditText.setHint(R.string.home_work_manage_input_tip);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(introEditText.getLayoutParams());
        params.setMargins(0, 0, 0, 0);
        introEditText.setLayoutParams(params);

        //申请结果
        applyResultText = (TextView) view.findViewById(R.id.apply_result_view);

        //操作布局
        actionsView = view.findViewById(R.id.actions);

        //同意
        agreeButton = (Button) view.findViewById(R.id.agree);
        agreeButton.setOnClickListener(this);

        //不同意
        disagreeButton = (Button) view.findViewById(R.id.approval_disagree);
        disagreeButton.setOnClickListener(this);

        //删除
        deleteView = view.findViewById(R.id.delete);

        // Every row starts read-only with arrows hidden and input disabled; enableEditing reverses
        // part of this when the status allows editing.
        userAvatarItem.setArrowVisible(false);
        groupNameView.findViewById(R.id.arrow).setVisibility(View.GONE);
        groupAttributeView.findViewById(R.id.arrow).setVisibility(View.GONE);
        courseTagView.findViewById(R.id.arrow).setVisibility(View.GONE);
        sortView.findViewById(R.id.arrow).setVisibility(View.GONE);
        openRangeView.findViewById(R.id.arrow).setVisibility(View.GONE);
        teachingTimeView.findViewById(R.id.arrow).setVisibility(View.GONE);
        teachingPlaceView.findViewById(R.id.arrow).setVisibility(View.GONE);

        groupNameEdit.setEnabled(false);

        teachingTimeText.setEnabled(false);
        teachingPlaceText.setEnabled(false);
        introEditText.setEnabled(false);
    }

}
