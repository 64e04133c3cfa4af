/*
 * Shows a form for adding, viewing or editing one CRM contact, then either hands the result back
 * to the caller as JSON or first submits it to the server. onCreate reads the fragment arguments:
 * client, an optional contact JSON, group, message type, and the edit and submit flags.
 * onViewCreated binds the form views, and onActivityCreated fills them from the parsed contact.
 * Save and delete build a one-item ContactInfo list; with submit disabled the result Intent is
 * returned at once, otherwise CrmManager.updateClientContacts runs and onResponse finishes once
 * request 3843 reports code 1. pendingContact carries state from the request to its response, and
 * one lazily created ImagePicker handles avatar picking and its results.
 */
package cn.soldalix.architecture.crm;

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
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment acts as its own click listener and image-picker callback, so this same instance is
 * passed to every listener and to the ImagePicker.
 */
@FragmentName("AddCrmContactV1Fragment")
public class AddCrmContactFragment2 extends BaseFragment
        implements View.OnClickListener,
        Selectable, ImagePicker.PickCallback,
        ImagePicker.ResultCallback {

    private ImageView avatarView;
    /**
     * URL of the avatar, taken from the existing contact or from a successful pick in onResult;
     * hasContactInput counts it as unsaved input.
     */
    private String avatarUrl;
    private EditText nameEdit;
    private TextView jobText;
    private EditText mobileEdit;
    private EditText emailEdit;
    private TextView customerText;
    /**
     * Client id kept as a decimal string; saveContact converts it with Long.parseLong, so a
     * non-numeric value throws NumberFormatException, and an empty one hides the customer row.
     */
    private String clientId;
    private String clientName;
    /**
     * Created on demand by finishActivity, then cancelled and cleared in onDestroyView.
     */
    private ImagePicker avatarHelper;
    private ScrollView scrollView;
    /**
     * Cancel-edit dialog shown by onBackPressed and dismissed in onDestroyView.
     */
    private MessageDialog progressDialog4;
    private EditText wxEdit;
    /**
     * True shows the confirm button and allows the delete row; false switches the title to the
     * detail title.
     */
    private boolean isEdit;
    private View deleteView;
    protected MessageDialog deleteDialog;
    /**
     * Job chosen in the category picker; its id is passed back to the picker the next time it
     * opens.
     */
    private CategoryResp.Category selectedJob;
    /**
     * Contact parsed from the "text" argument; null means a new contact is being added.
     */
    private ContactInfo contact;
    private String groupNumber;
    private String groupName;
    private String messageType;

    /**
     * When false, results go straight back to the caller and no server request is made.
     */
    private boolean submitEnable = false;

    /**
     * Deletes the contact. Without submit it only reports IS_DELETED to the caller; with submit it
     * sends the contact to the server and waits for onResponse. It relies on contact being
     * non-null, which holds because the delete row is only shown when a contact was parsed and
     * isEdit is set.
     */
    private void popFragment() {
        if (!submitEnable) {
            Intent data = new Intent();
            data.putExtra("IS_DELETED", true);
            setResultAndFinish(data);
        } else {
            CrmManager crmManager = new CrmManager(getActivity().getApplicationContext());
            ArrayList<ContactInfo> infos = new ArrayList<>();
            infos.add(contact);
            // mark the contact for deletion
            contact.setAction("d");
            // pendingContact is cleared here, so a null value makes onResponse report
            // IS_DELETED after a successful submit.
            pendingContact = null;
            ensureHandler();
            int id = R.string.submitting_data;
            showLoadingWithId(id, false);
            // The listener wraps this fragment, and onResponse drops the reply if the fragment is
            // no longer added.
            crmManager.updateClientContacts(infos, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    /**
     * Returns the single ImagePicker, creating it on first use with this fragment for every
     * callback; despite its name, it finishes nothing.
     */
    private ImagePicker finishActivity() {
        if (avatarHelper == null) {
            avatarHelper = new ImagePicker(getActivity(),
                    this, this, this);
        }
        return avatarHelper;
    }

    /**
     * Reports whether there is anything worth keeping: an avatar URL, or a non-blank name, job,
     * mobile or email. The wx field and the client are not checked, so text typed only there lets
     * back navigation leave without the cancel dialog.
     */
    private boolean hasContactInput() {
        if (!StringUtil.isEmpty(avatarUrl)) {
            return true;
        }

        String name = nameEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(name)) {
            return true;
        }

        String job = jobText.getText().toString().trim();
        if (!StringUtil.isEmpty(job)) {
            return true;
        }

        String mobile = mobileEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(mobile)) {
            return true;
        }

        String email = emailEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(email)) {
            return true;
        }
        return false;
    }

    /**
     * Requires a non-blank name and mobile, showing a toast and stopping at the first one missing.
     * It then builds a fresh ContactInfo, copying only non-empty fields so blank inputs stay
     * unset.
     */
    private void saveContact() {
        String name = nameEdit.getText().toString().trim();
        if (StringUtil.isEmpty(name)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_contact_info_name));
            return;
        }

        String mobile = mobileEdit.getText().toString().trim();
        if (StringUtil.isEmpty(mobile)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_contact_info_mobile));
            return;
        }

        ContactInfo info = new ContactInfo();

        // Carries the existing contact's id so the result refers to the same contact; a new
        // contact has no id.
        if (contact != null && contact.getId() != null) {
            info.setId(contact.getId());
        }

        if (!StringUtil.isEmpty(avatarUrl)) {
            info.setAvatar(avatarUrl);
        }

        // 姓名
        info.setName(name);

        // message type 1087 keeps the client and phone in separate fields
        if (!StringUtil.isEmpty(clientId)) {
            if ("1087".equals(messageType)) {
                info.setClientId(Long.valueOf(Long.parseLong(clientId)));
                info.setClientName(clientName);
            } else {
                info.setClientId(Long.valueOf(Long.parseLong(clientId)));
                info.setClientName(clientName);
            }
        }
        String job = jobText.getText().toString().trim();
        if (!StringUtil.isEmpty(job)) {
            info.setJob(job);
        }
        // Re-reads the same trimmed text already validated above, so it is non-empty here.
        mobile = mobileEdit.getText().toString().trim();
        if ("1087".equals(messageType)) {
            info.setPhone(mobile);
        } else {
            if (!StringUtil.isEmpty(mobile)) {
                info.setMobile(mobile);
            }
        }

        String email = emailEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(email)) {
            info.setEmail(email);
        }

        KeyboardUtils.hideSoftInput(getActivity(), getView());

        // Unlike the other fields, this value is not trimmed before it is stored.
        String wx = wxEdit.getText().toString();
        if (StringUtil.isNotEmpty(wx)) {
            info.weixin = wx;
        }

        // Without submit, the contact JSON goes back in the "text" extra and the screen closes.
        if (!submitEnable) {
            Intent data = new Intent();
            data.putExtra("text", info.toJson());
            setResultAndFinish(data);
        } else {
            // 提交给服务端
            CrmManager crmManager = new CrmManager(getActivity().getApplicationContext());
            ArrayList<ContactInfo> infos = new ArrayList<>();
            infos.add(info);
            ensureHandler();
            // Remembered so onResponse can return it as JSON once the server accepts it.
            pendingContact = info;
            int id = R.string.submitting_data;
            showLoadingWithId(id, false);
            crmManager.updateClientContacts(infos, groupNumber, getCurrentUserId(),new WeakRefResponseListener(this));
        }
    }

    /**
     * Set by saveContact and cleared by popFragment before each request; onResponse uses null or
     * non-null to choose between the IS_DELETED and "text" result.
     */
    private ContactInfo pendingContact;

    /**
     * Returning true consumes the back press and shows the cancel-edit dialog when hasContactInput
     * finds input; returning false lets the host handle back as usual.
     */
    @Override
    public boolean onBackPressed() {
        if(hasContactInput()){
            progressDialog4 = UIAction.createCancelEditDialogFor(getActivity(), this);
            progressDialog4.show();
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_crm_contact, container, false);
    }

    /**
     * Hands the chosen file back to the picker to check, with the avatar loading text; the outcome
     * arrives in onResult.
     */
    @Override
    public void onPicked(ImagePicker helper, String originalPath) {
        helper.checkImage(originalPath, R.string.crm_contact_info_avatar_loading, false);
    }

    @Override
    public void onResult(ImagePicker helper, @Nullable String dump, Response ret) {
        dismissProgress();
        if (!StringUtil.isEmpty(dump)) {
            avatarUrl = dump;
            ImageLoaderUtils.displayAvatar(avatarView, avatarUrl);
        } else {
            UIAction.showResponseMessage(this, getActivity(), ret, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Forwarded to the picker as well as to the base class, so both see the denial.
        finishActivity().onPermissionsDenied(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        // Ignores replies that arrive after the fragment has been detached.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // 3843: contact submit request
        if (requestId != 3843) {
            super.onResponse(response);
        } else {
            dismissProgress();
            GroupResp resp = (GroupResp) response.getData();

            // Only code 1 closes the screen; any other code or a null body just dismisses the
            // progress and leaves the form open for another try.
            if (resp != null && resp.getCode() == 1) {
                Intent data = new Intent();
                if (pendingContact != null) {
                    data.putExtra("text", pendingContact.toJson());
                } else {
                    data.putExtra("IS_DELETED",true);
                }
                setResultAndFinish(data);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fills the form only for an existing contact. onViewCreated has already bound the views,
        // and the edit title set here replaces the titles set there.
        if (contact != null) {

            UIAction.setTitleRes(this, R.string.crm_contact_info_edit);

            ImageLoaderUtils.displayAvatar(avatarView, contact.getAvatar());
            nameEdit.setText(StringUtil.emptyIfNull(contact.getName()));
            jobText.setText(StringUtil.emptyIfNull(contact.getJob()));
            emailEdit.setText(StringUtil.emptyIfNull(contact.getEmail()));
            // For message type 1087 the mobile box shows the phone field, matching how saveContact
            // writes it back.
            if ("1087".equals(messageType)) {
                mobileEdit.setText(StringUtil.emptyIfNull(contact.getPhone()));
            } else {
                mobileEdit.setText(StringUtil.emptyIfNull(contact.getMobile()));
            }
            customerText.setText(StringUtil.emptyIfNull(contact.getClientName()));

            if (contact.getClientId() != null) {
                clientId = String.valueOf(contact.getClientId());
                clientName = contact.getClientName();
            }

            if (contact.getClientId() != null) {
                clientId = String.valueOf(contact.getClientId());
                clientName = contact.getClientName();
            }
            wxEdit.setText(StringUtil.emptyIfNull(contact.weixin));
            // Keeps the current avatar so saving without a new pick preserves it.
            avatarUrl = contact.getAvatar();

            // The delete row appears only when editing an existing contact.
            if (isEdit) {
                deleteView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // request codes handled by the image picker
        if (requestCode == 7001 ||
                requestCode == 7002 ||
                requestCode == 7003) {
            // Picker codes are routed before the RESULT_OK check, so the picker also receives
            // cancelled results.
            finishActivity().onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Non-OK results for any other code go to the base class unhandled.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Result of the job category picker started from the job row. Missing data, empty JSON
            // or an unparsable category return early and keep the previous job.
            case 1:
                if (data == null) {
                    return;
                }

                String json = data.getStringExtra("text");
                if (StringUtil.isEmpty(json)) {
                    return;
                }

                CategoryResp.Category job = CategoryResp.Category.fromJson(json);
                if (job == null) {
                    return;
                }

                selectedJob = job;

                jobText.setText(StringUtil.emptyIfNull(selectedJob.getName()));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the keyboard first so it does not stay open while the activity's back
            // handling, including onBackPressed here, runs.
            case R.id.title_left_img_btn:
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                saveContact();
                break;
            case R.id.avatar:
                // Tapping the avatar does nothing while the device is offline.
                if (!Utility.isNetworkConnected((Context) getActivity())) {
                    return;
                }
                finishActivity().showSheet();
                break;
            case R.id.delete_item:
                UIAction.createCommonDialog((Context) getActivity());
                deleteDialog = UIAction.createCommonDialog((Context) getActivity());
                deleteDialog.setMaxProgress(R.string.crm_contact_info_deleted_confirm);
                deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                // Only the OK button runs popFragment; the cancel button has no listener and just
                // closes the dialog.
                deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popFragment();
                    }
                });
                deleteDialog.show();
                break;
            case R.id.job_item:
                String categoryId = null;
                String categoryName = null;
                // Seeds the picker with the last picked job, or with only the displayed name when
                // the job came from the contact and has no id.
                if (selectedJob != null) {
                    categoryId = String.valueOf(selectedJob.getId());
                    categoryName = selectedJob.getName();
                } else {
                    categoryName = jobText.getText().toString().trim();
                }
                Intent intent = NormalActivity.buildCategoryPickerIntent(getActivity(), categoryId, categoryName, false,
                        R.string.crm_contact_info_job, "73");
                // Request code 1 matches the job case in onActivityResult.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment must be created with
        // arguments.
        Bundle bd = getArguments();
        if (bd.containsKey("clientId")) {
            clientId = bd.getString("clientId");
        }
        if (bd.containsKey("clientName")) {
            clientName = bd.getString("clientName");
        }

        if (bd.containsKey("text")) {
            String text = bd.getString("text");
            // An empty "text" returns here, before group number, group name, message type and both
            // flags are read, so those keep their defaults.
            if (StringUtil.isEmpty(text)) {
                return;
            }

            contact = ContactInfo.parse(text);
        }

        groupNumber = bd.getString("group_number");
        groupName = bd.getString("group_name");
        messageType = bd.getString("message_type");
        isEdit = bd.getBoolean("IS_EDIT",false);
        // A missing submit_enable reads as false, so results go back without a server call.
        submitEnable = bd.getBoolean("submit_enable");
    }

    /**
     * Dismisses both dialogs and cancels the picker so none outlives the view; the fields are
     * nulled so later use creates fresh ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog4 != null) {
            if (progressDialog4.isShowing()) {
                progressDialog4.dismiss();
            }

            progressDialog4 = null;
        }

        if (avatarHelper != null) {
            avatarHelper.cancel();
            avatarHelper = null;
        }

        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }

            deleteDialog = null;
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This title can be replaced: non-edit mode switches to the detail title below, and
        // onActivityCreated sets the edit title when a contact exists.
        UIAction.setTitleRes(this, R.string.add_crm_contact_title);
        UIAction.setSubTitleText(this, StringUtil.emptyIfNull(groupName));

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        if (isEdit) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        } else {
            UIAction.setTitleRes(this, R.string.crm_contact_info_detail);
        }

        scrollView = view.findViewById(R.id.scroll_view);

        // 头像
        View avatarContainer = view.findViewById(R.id.avatar);
        TextView avatarKey = avatarContainer.findViewById(R.id.key);
        avatarKey.setText(R.string.crm_contact_info_card);

        avatarView = avatarContainer.findViewById(R.id.icon);
        // The default avatar background shows until a picked or existing avatar is loaded into the
        // icon.
        avatarView.setBackgroundResource(R.drawable.ic_avatar_def_2);
        avatarContainer.setOnClickListener(this);

        View customContainer = view.findViewById(R.id.custom_item);

        nameEdit = view.findViewById(R.id.crm_contact_info_name);
        View jobItem = view.findViewById(R.id.job_item);
        jobItem.setOnClickListener(this);
        jobText = view.findViewById(R.id.crm_contact_info_job);
        mobileEdit = view.findViewById(R.id.crm_contact_info_mobile);
        emailEdit = view.findViewById(R.id.crm_contact_info_email);
        customerText = view.findViewById(R.id.crm_contact_info_customer);
        wxEdit = view.findViewById(R.id.crm_contact_info_wx_or_qq);

        // The customer row only displays the client and gets no click listener, so its arrow is
        // hidden and the row is shown only when a client id is known.
        View arrow = customContainer.findViewById(R.id.arrow);
        arrow.setVisibility(View.GONE);

        if (StringUtil.isEmpty(clientId)) {
            customContainer.setVisibility(View.GONE);
        } else {
            customContainer.setVisibility(View.VISIBLE);
        }

        // Starts the form scrolled to the top.
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        deleteView = view.findViewById(R.id.delete_item);
        // Hidden by default; onActivityCreated shows it for an existing contact in edit mode.
        deleteView.setVisibility(View.GONE);
        deleteView.setOnClickListener(this);

        // Shows the client name from the arguments; onActivityCreated later overwrites it with the
        // contact's client name when a contact exists.
        if (!StringUtil.isEmpty(clientId)) {
            customerText.setText(clientName);
        }
    }
}
