/*
 * Lets the signed-in user, or one of their children when modify_children_info is set, fill in
 * nickname, avatar, birthday, sex and student ID card, then submits them through UserManager.
 * onCreate reads contact_id and the mode, onViewCreated finds the views and the date picker, and
 * onActivityCreated fills them from local records, so that order is required. The date picker, the
 * sex OptionPicker, the ImagePicker upload and the ID card edit screen each write back into shared
 * fields: birthdayDate, sex, avatarUrl and studentIdCard. The confirm button sends a request whose
 * reply arrives in handleResponse, which then replaces this screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("SetUserInfoFragment")
public class SetUserInfoFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener,
        PickerBase.PickerEventListener,
        ImagePicker.PickCallback,
        ImagePicker.ResultCallback {

    /**
     * Set by onConfirm or parsed from the child record; while it is null, submission is blocked
     * whenever birthday and sex are required.
     */
    private Date birthdayDate;
    /**
     * Holds Constants.OrderState FIRST or SECOND once chosen; the submit path treats 0 as not
     * chosen.
     */
    private int sex;
    private String birthday;
    protected DatePickerBase datePicker;
    private OptionPicker sexPicker;
    private ContentQueries.ChildRecord contactInfo;
    private ImagePicker avatarPicker;
    private ImageView avatarView;

    private EditText nicknameEdit;
    private String contactId;

    private TextView studentIdCardText;
    private TextView birthdayText;
    private TextView sexText;

    private String avatarUrl;
    private DisplayImageOptions avatarOptions;
    /**
     * Set just before a request is sent; handleResponse navigates away only when it is true.
     */
    private boolean submitted;
    /**
     * Read from the arguments in onCreate. It switches the profile lookup, the title, the visible
     * student section, the fields submitted and the UserManager call used.
     */
    private boolean modifyChildrenInfo = false;
    private ContentQueries.UserProfile userProfile;
    /**
     * Filled only in children mode, with the user's child records other than contactId. A
     * non-empty list turns the confirm button into a "next" button and sends a successful submit
     * on to the first of these children.
     */
    private List<ContentQueries.ChildRecord> children;
    private String studentIdCard;

    /**
     * Shows the avatar only when a path is given and external storage is mounted. Otherwise any
     * pending load on the view is cancelled, so it cannot overwrite the default image set
     * afterwards. Display options are built once and reused: circular crop, memory caching, EXIF
     * orientation, and the default avatar for the loading, empty and failed states.
     */
    private void loadAvatar(String photoPath) {
        if (!StringUtils.isEmpty(photoPath) && FileUtil.isExternalStorageMounted()) {
            if (avatarOptions == null) {
                DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
                builder.resetViewBeforeLoading(true);
                builder.cacheInMemory(true);
                builder.considerExifParams(true);
                builder.imageScaleType(ImageScaleType.EXACTLY);
                builder.showImageOnLoading(R.drawable.ic_avatar_def);
                builder.showImageForEmptyUri(R.drawable.ic_avatar_def);
                builder.showImageOnFail(R.drawable.ic_avatar_def);
                builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
                avatarOptions = builder.build();//构建完成
            }

            String url = UrlHelper.ApiUrls.getThumbUrl(photoPath);
            ImageLoaderUtils.displayImageWithOptions(avatarView, url, avatarOptions);
        } else {
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(R.drawable.ic_avatar_def);
        }
    }

    /**
     * Creates the avatar ImagePicker on first use, with a square 1:1 crop and 640 by 640 output,
     * and returns the same instance afterwards. onDestroyView cancels it and clears the field, so
     * a new view gets a fresh picker.
     */
    private ImagePicker popFragment() {
        if (avatarPicker == null) {
            avatarPicker = new ImagePicker(getActivity(), this, this, this);
            avatarPicker.setCropSize(1, 1);
            avatarPicker.setOutputSize(640, 640);
        }
        return avatarPicker;
    }

    /**
     * Builds the sex OptionPicker once, with option id 0 for man and 1 for woman, and shows it;
     * the choice arrives in onOptionSelected.
     */
    private void finishActivity() {
        if (sexPicker == null) {
            sexPicker = new OptionPicker(getActivity());
            sexPicker.setOnOptionSelectedListener(this);
            sexPicker.addOption(0, R.string.sex_man);
            sexPicker.addOption(1, R.string.sex_woman);
        }
        sexPicker.showOptions();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_user_info, container, false);
    }

    @Override
    public void onConfirm() {
        // Called from the date picker's confirm. The picker is hidden first, and a null date
        // leaves the previous birthday untouched.
        if (datePicker == null) {
            return;
        }
        datePicker.hidePicker();
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        birthdayText.setText(TimeFormatUtil.formatDate(getActivity(), date));
        birthdayDate = date;
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Other pickers are ignored. Item id 0 maps to OrderState.FIRST and 1 to SECOND, the same
        // mapping onActivityCreated uses to show a stored value.
        if (picker == sexPicker) {
            switch (item.getId()) {
                case 0:
                    sex = Constants.OrderState.FIRST;
                    sexText.setText(R.string.sex_man);
                    break;
                case 1:
                    sex = Constants.OrderState.SECOND;
                    sexText.setText(R.string.sex_woman);
                    break;
            }
        }
    }

    @Override
    public void onPicked(ImagePicker object, String path) {
        // Hands the chosen file back to the picker to check and upload, with the uploading-avatar
        // text; the outcome returns through onResult.
        object.checkImage(path, R.string.uploading_avatar, false);
    }

    @Override
    public void onResult(ImagePicker object, String resultData, Response response) {
        dismissProgress();
        // A non-empty result is the uploaded avatar path, which replaces avatarUrl and is shown at
        // once. An empty one shows the response message instead and leaves the previous avatar.
        if (!StringUtils.isEmpty(resultData)) {
            avatarUrl = resultData;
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
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int id = response.getRequestInfo().getRequestId();
        // Request id 8 is the one sent in children mode from onClick, and 6 is handled the same
        // way; any other id goes to the superclass.
        if (id == 6 || id == 8) {
            dismissProgress();
            BaseResp resp = (BaseResp) response.getData();
            // Only a response code of 1 counts as success. A missing body or any other code shows
            // the server message and keeps the user on the form.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            if (!StringUtils.isEmpty(avatarUrl)) {
                loadAvatar(avatarUrl);
            }
            showMessage(R.string.action_successful);
            // After a successful submit the screen is replaced: it opens the first remaining
            // child's info screen when one exists, and otherwise the app's main screen.
            if (submitted) {
                if (children != null && !children.isEmpty()) {
                    startActivityAndFinish(NormalActivity.createChildInfoIntent(getActivity(), children.get(0).getChId(), true));
                } else {
                    startActivityAndFinish(MGApp.getInstance().getMainIntent(getActivity(), true));
                }
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The profile comes from the user's own record, or in children mode from the child summary
        // for contactId. A null profile later forces birthday and sex to be filled in and sends
        // name and avatar unconditionally.
        if (!modifyChildrenInfo) {
            userProfile = ContentQueries.UserProfile.findByUserId(getActivity(), getCurrentUserId());
        } else {
            userProfile = ContentQueries.ChildRecord.findChildSummary(getActivity(), getCurrentUserId(), contactId);
        }
        if (userProfile != null) {
            if (!StringUtils.isEmpty(userProfile.getName())) {
                nicknameEdit.setText(StringUtils.nullToEmpty(userProfile.getName()));
                nicknameEdit.setSelection(nicknameEdit.getText().length());
            }

            loadAvatar(userProfile.getAvatar());
            // The stored avatar becomes the baseline; submit compares avatarUrl against
            // userProfile to decide whether to send it.
            avatarUrl = userProfile.getAvatar();
        }

        // contactInfo holds birthday, ID card and sex. When it is missing, those fields stay blank
        // and the date picker is not given a date here.
        contactInfo = ContentQueries.ChildRecord.findChild(getActivity(), getCurrentUserId(), contactId);
        if (contactInfo != null) {
            birthday = contactInfo.getBthD();
            studentIdCard = contactInfo.getIdCard();
            sex = contactInfo.getSex();
            // An empty or unparsable stored birthday starts the picker on today but leaves
            // birthdayText blank and birthdayDate null, so the user still has to pick one.
            if (StringUtils.isEmpty(birthday)) {
                datePicker.setDate(new Date());
            } else {
                birthdayDate = TimeFormatUtil.parseGmtTime(getActivity(), birthday);
                if (birthdayDate != null) {
                    datePicker.setDate(birthdayDate);
                    birthdayText.setText(TimeFormatUtil.formatDate(getActivity(), birthdayDate));
                } else {
                    datePicker.setDate(new Date());
                }
            }

            // A stored sex matching neither FIRST nor SECOND leaves the text blank, while sex
            // keeps that value.
            if (Constants.OrderState.FIRST.intValue() == sex) {
                sexText.setText(R.string.sex_man);
            } else if (Constants.OrderState.SECOND.intValue() == sex) {
                sexText.setText(R.string.sex_woman);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // results of the avatar picker
        if (requestCode == 7001
                || requestCode == 7002
                || requestCode == 7003) {
            // The picker receives these results even when they are cancelled, because this check
            // comes before the RESULT_OK test.
            popFragment().onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request 3 is the student ID card editor started from onClick. Its "text" extra
            // replaces studentIdCard, and a null intent leaves the card unchanged.
            case 3:
                if (data == null)
                    return;
                studentIdCard = data.getStringExtra("text");
                studentIdCardText.setText(studentIdCard);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onCancel() {
        if (datePicker == null) {
            return;
        }
        datePicker.hidePicker();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Any click other than the birthday row first closes an open date picker. The birthday row
        // opens the picker and then matches none of the branches below.
        if (id != R.id.birthday_layout) {
            if (datePicker != null) {
                datePicker.hidePicker();
            }
        } else {
            if (datePicker == null) {
                return;
            }
            datePicker.showPicker();
        }
        if (id == R.id.title_left_img_btn) {
            // Back from this screen logs the user out, then finishes the activity when logout
            // completes, unless the activity is already gone by then.
            Utility.logout(getActivity(), new Utility.LogoutCallback() {
                @Override
                public void onLogoutFinished() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().finish();
                }
            });
        } else if (id == R.id.title_right_img_btn || id == R.id.title_right_btn) {
            String nickname = nicknameEdit.getText().toString();
            String birthdayValue = null;
            if (!StringUtils.isEmpty(nickname)) {

                // Birthday and sex are required when there is no profile yet or a child record
                // exists, and a GMT-formatted birthday is then sent. Otherwise only nickname and
                // avatar can change, and confirming with both equal to the stored values does
                // nothing.
                if (userProfile == null || contactInfo != null) {
                    if (birthdayDate == null) {
                        showMessage(R.string.please_input_birth);
                        return;
                    } else if (sex == 0) {
                        showMessage(R.string.please_input_sex);
                        return;
                    }
                    birthdayValue = TimeFormatUtil.formatGmtDateTime(getActivity(), birthdayDate);
                } else {
                    if (StringUtils.isEqual(avatarUrl, userProfile.getAvatar()) && StringUtils.isEqual(nickname, userProfile.getName())) {
                        return;
                    }
                }
                submitted = true;
                CategorySubmitReq categorySubmitReq = new CategorySubmitReq();
                CategorySubmitReq.CategoryItemReq categoryItem = new CategorySubmitReq.CategoryItemReq();
                new ArrayList<>();
                // contactId must hold a decimal long, because Long.parseLong throws
                // NumberFormatException for null or other text.
                categoryItem.setId(Long.valueOf(Long.parseLong(contactId)));
                // Name and avatar are sent only when they differ from the stored profile, or
                // always when there is no profile; the UserBrief below follows the same rule.
                if (userProfile == null || !StringUtils.isEqual(nickname, userProfile.getName())) {
                    categoryItem.setName(nickname);
                }
                if (userProfile == null || !StringUtils.isEqual(avatarUrl, userProfile.getAvatar())) {
                    categoryItem.setAvatar(avatarUrl);
                }
                categoryItem.setStatus("1");

                // Child-only fields: the ID card is sent only when filled in, plus birthday and
                // sex. birthdayValue is null here when the profile branch above skipped the
                // birthday check.
                if (modifyChildrenInfo) {
                    if (!StringUtils.isEmpty(studentIdCard)) {
                        categoryItem.setIdcard(studentIdCard);
                    }
                    categoryItem.setBirthDay(birthdayValue);
                    categoryItem.setSex(String.valueOf(sex));
                }
                categorySubmitReq.setUser(categoryItem);

                ensureHandler();
                UserBrief userBrief = new UserBrief();
                userBrief.setUserId(contactId);
                if (userProfile == null || !StringUtils.isEqual(nickname, userProfile.getName())) {
                    userBrief.setName(nickname);
                }
                if (userProfile == null || !StringUtils.isEqual(avatarUrl, userProfile.getAvatar())) {
                    userBrief.setAvatar(avatarUrl);
                }
                ensureHandler();
                // The user's own data goes through sendRegisterWithData; children mode sends
                // request id 8, which handleResponse matches.
                if (!modifyChildrenInfo) {
                    UserManager manager = new UserManager(getActivity());
                    manager.sendRegisterWithData(categorySubmitReq, userBrief, new WeakRefResponseListener(this));
                } else {
                    UserManager manager = new UserManager(getActivity().getApplicationContext());
                    manager.sendRegister(8, categorySubmitReq, userBrief, new WeakRefResponseListener(this));
                }
            } else {
                showMessage(R.string.user_info_input_nike_empty);
                return;
            }
        } else if (id == R.id.avatar) {
            if (!Utility.checkSdcardAvailable((Context) getActivity())) {
                return;
            }
            // Opens the picker's chooser only when external storage is available.
            popFragment().showSheet();
        } else if (id == R.id.sex_layout) {
            finishActivity();
        } else if (id == R.id.student_id_card_layout) {
            Intent intent = NormalActivity.createEditTextIntent(getActivity(), false);
            // Opens the single-line editor prefilled with the current ID card; the result returns
            // as request 3.
            EditSingleText.putTextExtras(intent, getString(R.string.student_id_card), studentIdCard, getString(R.string.please_input_student_id_card),
                    R.string.please_input_student_id_card, getString(R.string.please_input_student_id_card), 1, false, 18);
            startActivityForResult(intent, 3);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be set, because getArguments is dereferenced without a null check.
        modifyChildrenInfo = bundle.getBoolean("modify_children_info", false);
        contactId = bundle.getString("contact_id");
        if (modifyChildrenInfo) {
            children = ContentQueries.ChildRecord.listByUserExcluding(getActivity(), getCurrentUserId(), contactId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending picker work and drops the picker, so the next view builds a new one.
        if (avatarPicker != null) {
            avatarPicker.cancel();
            avatarPicker = null;
        }
    }

    @Override
    public void onViewCreated(final View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        avatarView = (ImageView) v.findViewById(R.id.avatar);
        nicknameEdit = (EditText) v.findViewById(R.id.nickname);

        UIAction.setTitleRes(this, !modifyChildrenInfo ? R.string.user_info_title : R.string.user_info_children_title);
        UIAction.setLeftImageButton(v, R.drawable.ic_back, this);
        // With other children waiting, the confirm button becomes a text "next" button; onClick
        // handles both button ids the same way.
        if (children != null && !children.isEmpty()) {
            UIAction.setRightTitleButton(v, R.string.register_input_mobile_act_next, this);
        } else {
            UIAction.setRightImageButton(v, R.drawable.ic_ok, this);
        }

        avatarView.setOnClickListener(this);

        studentIdCardText = (TextView) v.findViewById(R.id.student_id_card);
        studentIdCardText.setHint(R.string.hint_optional);
        birthdayText = (TextView) v.findViewById(R.id.birthday);
        sexText = (TextView) v.findViewById(R.id.sex);
        datePicker = (DatePickerBase) v.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // Future dates cannot be picked for a birthday.
        datePicker.setSelectFutureEnabled(false);

        v.findViewById(R.id.student_id_card_layout).setOnClickListener(this);
        v.findViewById(R.id.birthday_layout).setOnClickListener(this);
        v.findViewById(R.id.sex_layout).setOnClickListener(this);

        // The student info section is made visible only in children mode; otherwise its layout
        // default applies.
        if (modifyChildrenInfo) {
            v.findViewById(R.id.student_info_view).setVisibility(View.VISIBLE);
        }
    }
}
