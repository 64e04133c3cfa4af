/*
 * Lets the user enter one numeric height or weight, send it to the server, and return the entered
 * text as the activity result. onViewCreated sets up the input field, title and unit label from
 * the autowired arguments. The right title button rejects empty input and then calls submitInput,
 * which builds a one-item CategorySubmitReq and sends it through UserManager. onResponse handles
 * request id 10 and finishes with the text that submitInput stored in inputText, so that field
 * links the two steps.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

@FragmentName("EditStudentHeightOrWeightFragment")
public class EditStudentHeightOrWeightFragment extends TitleBarFragment {


    @SimpleAutowire("action_type")
    private String mHintRes;

    @SimpleAutowire("max_length")
    private int mMaxLength;

    @SimpleAutowire("text")
    private String mValue;

    @SimpleAutowire("category_id")
    private int mUnitRes;

    @SimpleAutowire("category_name")
    private int mSubmitType;

    @SimpleAutowire("userId")
    private String mUserId;

    private EditText valueView;

    private TextView unitView;
    private UserManager userManager;
    private String inputText;

    /**
     * Builds the launch intent by passing the values in this order, with the fragment class, to
     * ArgumentInjector.
     */
    public static Intent newIntent(Context context, String title, String hintRes,
                                   int submitType, String value, int maxLength,
                                   int unitRes) {
        Intent intent = newNormalIntent(context, EditStudentHeightOrWeightFragment.class);
        ArgumentInjector.injectIntent(intent, EditStudentHeightOrWeightFragment.class, title, hintRes,
                submitType, value, maxLength, unitRes);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.input_weight_height;
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Every request id except 10, the submission sent by submitInput, goes to the base
        // handler.
        if (requestId != 10) {
            super.onResponse(response);
            return;
        }
        // Closes the progress indicator that submitInput opened with showLoadingWithId.
        dismissProgress();
        BaseResp baseResp = (BaseResp) response.getData();
        // When there is no data or the code is not 1, the message is shown and the screen stays
        // open so the user can retry.
        if (baseResp == null || baseResp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        } else {

            Intent intent = new Intent();
            // Returns the submitted string under "text", the same key the initial value is
            // autowired from.
            intent.putExtra("text", inputText);
            setResultAndFinish(intent);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int index) {
        super.onRightImageClicked(v, index);

        String value = valueView.getText().toString();
        // Empty input stops here with a toast; the label is weight when mSubmitType is 2 and
        // height for any other value.
        if (StringUtils.isEmpty(value)) {
            int resId;
            if (mSubmitType == 2) {
                resId = R.string.band_weight;
            } else {
                resId = R.string.band_height;
            }
            showShortToast(getStringWithArg(R.string.hint_input_what, resId));
            return;
        }

        submitInput(valueView.getText().toString());
    }

    protected void submitInput(String content) {
        // Saved before any check so onResponse can return exactly what was sent.
        inputText = content;
        CategorySubmitReq categorySubmitReq = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq categoryItemReq = new CategorySubmitReq.CategoryItemReq();
        // The id is set only when mUserId is non-empty; Long.valueOf throws NumberFormatException
        // for non-numeric text.
        if (!StringUtils.isEmpty(mUserId))
            categoryItemReq.setId(Long.valueOf(mUserId));
        if (StringUtils.isEmpty(content)) {
            showShortToast(R.string.weight_height_not_null_hint);
            return;
        }
        try {
            // Type 1 fills height and any other type fills weight; for example "170" with type 1
            // sends height 170.
            if (1 == mSubmitType) {
                categoryItemReq.height = Integer.parseInt(content);
            } else {
                categoryItemReq.weight = Integer.parseInt(content);
            }
        } catch (Exception e) {
            FileLogger.error("EditStudentHeightOrWeightFragment", "parse weight or heiht error");
            categoryItemReq.height = 0;
            categoryItemReq.weight = 0;
        }
        categoryItemReq.setType("1");
        categorySubmitReq.addItem(categoryItemReq);
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        // Created on first submission and reused by later ones.
        if (userManager == null) {
            userManager = new UserManager(getActivity());
        }
        // The reply reaches onResponse on this fragment and is matched by request id 10.
        userManager.sendRegisterWithText(categorySubmitReq, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int resId;
        // Type 1 uses the height title and any other value uses the weight title.
        if (mSubmitType == 1) {
            resId = R.string.band_height;
        } else {
            resId = R.string.band_weight;
        }
        UIAction.setTitleRes(this, resId);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        valueView = (EditText) view.findViewById(R.id.value);
        // Allows digits only.
        valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Limits input to mMaxLength characters; a value of 0 would reject every character.
        valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
        // The hint and the prefilled value are applied only when they are non-empty, so the layout
        // defaults stay otherwise.
        if (!StringUtils.isEmpty(mHintRes)) {
            valueView.setHint(mHintRes);
        }
        if (!StringUtils.isEmpty(mValue)) {
            valueView.setText(mValue);
        }

        unitView = (TextView) view.findViewById(R.id.key);
        // A value of 0 leaves the unit label as the layout defines it.
        if (mUnitRes != 0) {
            unitView.setText(mUnitRes);
        }
    }
}
