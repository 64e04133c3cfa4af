/*
 * Edits an IP address for one category of a group and binds or unbinds it. The category arrives as
 * JSON in the arguments and is parsed in onCreate, and initViews fills the title, IP field and
 * bind status from it. The right title button binds the typed address and the unbind button sends
 * an empty value. Both go through submit, which writes the value into the shared category object
 * and sends it with CategoryRequestManager. A successful reply ends with setResultAndFinish.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ValidateUtils;
import cn.soldalix.groups.utils.ViewUtil;

@FragmentName("VcLibAppSettingItemFragment")
public class IpAddressEditFragment extends BaseFragment implements View.OnClickListener {
    private Button mUnbindBtn;
    private EditText mIpEditText;
    private TextView mIpStatusText;
    /**
     * Parsed from the "text" argument. It stays null when that argument is empty; then the view
     * shows no category data and submit does nothing.
     */
    private CategoryResp.Category mCategory;
    private String mGroupNumber;
    private CategoryRequestManager mBindManager;

    private void initViews(View view) {
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        mUnbindBtn = (Button) view.findViewById(R.id.unbind_btn);
        mUnbindBtn.setOnClickListener(this);
        View ipEditItem = view.findViewById(R.id.ip_edit_item);
        UIAction.setKeyTextRes(ipEditItem, R.string.ip_address_name);
        UIAction.setValueHintRes(ipEditItem, R.string.hint_should);
        mIpEditText = (EditText) ipEditItem.findViewById(R.id.value);
        View ipStatusItem = view.findViewById(R.id.ip_status_item);
        UIAction.setKeyTextRes(ipStatusItem, R.string.bind_status);
        ipStatusItem.setOnClickListener(this);
        mIpStatusText = (TextView) ipStatusItem.findViewById(R.id.value);
        if (mCategory != null) {
            UIAction.setTitleText(this, StringUtils.nullToEmpty(mCategory.getName()));
            String value = mCategory.getValue();
            String status = mCategory.getStatus();
            // Status "1" shows normal and "0" shows exception, while any other non-empty status
            // leaves the text unset. A value is shown in the field and reveals the unbind button.
            // No value, or no status, shows unbound, overriding the earlier text: status "1" with
            // an empty value reads unbound.
            if (!StringUtils.isEmpty(status)) {
                if (status.equals("1")) {
                    mIpStatusText.setText(R.string.normal_name);
                } else if (status.equals("0")) {
                    mIpStatusText.setText(R.string.exception_name);
                }
                if (!StringUtils.isEmpty(value)) {
                    mIpEditText.setText(value);
                    ViewUtil.setVisibleIfHidden(mUnbindBtn);
                } else {
                    mIpStatusText.setText(R.string.unbound_status);
                }
            } else {
                mIpStatusText.setText(R.string.unbound_status);
            }
        }

        ViewUtil.hideIfVisible(view.findViewById(R.id.arrow));
    }

    /**
     * With bind false the address is cleared. With bind true the text must be non-empty and
     * accepted by ValidateUtils as an IP address. The text is not trimmed, and the value is set on
     * mCategory itself before sending.
     */
    private void submit(boolean bind) {
        if (mCategory == null) {
            return;
        }
        String ipText = mIpEditText.getText().toString().toString();
        if (!bind) {
            ipText = "";
            mCategory.setValue(ipText);
        } else {
            if (StringUtils.isEmpty(ipText)) {
                showShortToast(R.string.input_ip_address_tips);
                return;
            }

            if (!ValidateUtils.isIpAddress(ipText)) {
                showShortToast(R.string.input_correct_ip_address);
                return;
            }
            mCategory.setValue(ipText);
        }
        ensureHandler();
        // The loading dialog opens before the request; onResponse dismisses it.
        showLoadingWithId(R.string.submitting_data, true);
        finishActivity().setClassroomPlace(getCurrentUserId(), mGroupNumber, mCategory, new WeakRefResponseListener(this));
    }

    /**
     * Returns the request manager, created once with the application context on the first call.
     */
    private CategoryRequestManager finishActivity() {
        if (mBindManager == null) {
            mBindManager = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return mBindManager;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(popFragment(), container, false);
    }

    private int popFragment() {
        return R.layout.vclib_app_ip_edit_fragment;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // The dialog is dismissed for every reply before the id is checked, so replies to other
        // requests close it too. A 305 reply with no body or a code other than 1 leaves the screen
        // open without a message.
        dismissProgress();
        if (response.getRequestInfo().getRequestId() != 305) {
            super.onResponse(response);
        } else {
            CategoryResp data = (CategoryResp) response.getData();
            if (data != null && data.getCode() == 1) {
                setResultAndFinish(new Intent());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.unbind_btn) {
            submit(false);
        } else if (id == R.id.title_right_img_btn) {
            submit(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String groupId = args.getString("group_id");
        String gradeName = args.getString("grade_name");
        String messageType = args.getString("message_type");
        mGroupNumber = args.getString("group_number");
        String categoryJson = args.getString("text");
        // Only the group number and the category are kept; the category is parsed only when the
        // JSON text is non-empty.
        if (!StringUtils.isEmpty(categoryJson)) {
            mCategory = CategoryResp.Category.fromJson(categoryJson);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }
}
