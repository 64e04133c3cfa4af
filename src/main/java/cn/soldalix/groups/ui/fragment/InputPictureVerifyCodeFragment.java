/*
 * Asks for a phone number and a picture verify code, then sends both with the image's timestamp
 * for a phone account check. finishActivity stamps a new timestamp and loads the captcha image for
 * it; it runs when the activity is created and again on each "get picture" click. The right title
 * button checks the inputs and calls verifyMobile, which sends the check through the lazily made
 * UserManager and saves the code and timestamp in AppPrefs. handleResponse reads the reply and
 * sets isRegister, and openNextStep then opens either MobileVerifyFragment or
 * InputStuNameAndClassFragment, but only when nextStep is 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.login_forget_psw.InputStuNameAndClassFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentAdder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("InputPictureVerifyCodeFragment")
public class InputPictureVerifyCodeFragment extends BaseFragment implements View.OnClickListener {

    private int nextStep;

    private EditText phoneInput;

    private UserManager userManager;
    /**
     * Replaced by each finishActivity call, so verifyMobile sends the timestamp of the image the
     * user last saw.
     */
    private long timestamp;// 请求验证码的时间戳

    private EditText verifyCodeInput;
    private ImageView verifyImage;
    /**
     * Set in handleResponse before openNextStep reads it: true when no relation exists, or when
     * request 44 accepted an 11-character number.
     */
    private boolean isRegister;
    private String title;

    /**
     * Bundle(2) sizes the arguments for its two entries, "next" and "title", which onCreate reads
     * back.
     */
    public static InputPictureVerifyCodeFragment newInstance(int next, String title) {
        Bundle bundle=new Bundle(2);
        bundle.putInt("next",next);
        bundle.putString("title",title);

        InputPictureVerifyCodeFragment fragment=new InputPictureVerifyCodeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.input_picture_verify_code, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // A null relation means the number has no account yet, and the reply message is passed
            // on as the name. Otherwise the student number, the user id and the group map, turned
            // into JSON, go to the next step.
            case 9: {
                dismissProgress();
                UserManager.CheckVerifyCodeData data = (UserManager.CheckVerifyCodeData) response.getData();
                String mobileOrStudentNo;
                UserManager.CheckVerifyCodeData relationData = data.relation;
                if(relationData == null){//还没有注册
                    isRegister = true;
                    mobileOrStudentNo = data.getMsg();
                    openNextStep(mobileOrStudentNo, null, null);
                }else{//已经注册
                    String userName = null;
                    Long userId = null;
                    isRegister = false;
                    GroupResp groupMap;
                    String groupsStr;
                    groupMap = data.groupMap;
                    // The group map is passed on as a JSON string so that
                    // InputStuNameAndClassFragment.newInstance can take it as plain text.
                    groupsStr = GsonUtil.getGson().toJson(groupMap);
                    userId = relationData.userId;
                    userName = relationData.studentNo;

                    openNextStep(userName, userId, groupsStr);

                }
                break;
            }

            case 14:
                dismissProgress();

                break;

            // Only an input of exactly 11 characters goes on to the register path; any other
            // length just closes the progress dialog.
            case 44: {
                dismissProgress();
                LoginTokenResp resp = (LoginTokenResp) response.getData();
                if (resp != null) {
                    String mobileOrStudentNo = phoneInput.getText().toString().trim();
                    if (!StringUtils.isEmpty(mobileOrStudentNo)) {
                        if (mobileOrStudentNo.length() == 11) {//输入的是手机号
                            isRegister = true;
                            openNextStep(phoneInput.getText().toString().trim(), null, null);
                        }
                    }
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    public void verifyMobile(String phoneNum, String code) {

        ensureHandler();
        showLoadingWithId(R.string.please_wait, true);
        popFragment().sendPhoneAccountCheck(phoneNum, timestamp, code, getWeakListener());
        // The code and timestamp are saved as the request is sent, before any reply, so they are
        // kept even if the check fails.
        AppPrefs.saveCodeAndTime(code,timestamp);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the first captcha image as soon as the activity exists.
        finishActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each click gets a new image under a new timestamp, so a code read from the previous
            // image no longer matches what is sent.
            case R.id.btn_get_pic:
                finishActivity();
            break;
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
            case R.id.title_right_img_btn:{
                if(phoneInput ==null){
                    return;
                }
                String phoneNum = phoneInput.getText().toString().trim();
                if(StringUtils.isEmpty(phoneNum)){
                    showShortToast(R.string.register_mobile_stuNo_hint_mobile_num);
                    return;
                }

                // Inputs shorter than 11 characters are rejected; the length filter allows up to
                // 15.
                if(phoneNum.length()<11){
                    showShortToast(R.string.register_mobile_stuNo_hint_mobile_num);
                    return;
                }
                String code = UIAction.getTrimmedText(verifyCodeInput);
                if(StringUtils.isEmpty(code)){
                    showShortToast(R.string.register_input_mobile_hint_verify_code);
                    return;
                }
                KeyboardUtils.hideSoftInput(getActivity(),getView());
                verifyMobile(phoneNum,code);
            }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getArguments();
        if(bundle!=null){
            nextStep=bundle.getInt("next",0);
            title=bundle.getString("title");
            bundle.getBoolean("isRegister",false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        ((TextView)view.findViewById(R.id.title_text)).setText(StringUtils.nullToEmpty(title));
        UIAction.setRightTitleButton(view,R.string.register_input_mobile_act_next,this);
        View mobileView =view.findViewById(R.id.mobile_num);

        phoneInput=(EditText)mobileView.findViewById(R.id.text);
        phoneInput.setHint(R.string.register_mobile_stuNo_hint_mobile_num);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // Caps the input at 15 characters; the submit check only requires at least 11.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        UIAction.setBackgroundKeepPadding(mobileView, R.drawable.bg_input_line_divider);

        View verifyView = view.findViewById(R.id.pic_verify_code);
        verifyImage = (ImageView) view.findViewById(R.id.image_verify_code);
        verifyCodeInput=(EditText)verifyView.findViewById(R.id.text);
        verifyCodeInput.setHint(R.string.register_input_mobile_hint_picture_verify_code);
        verifyCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The picture code is limited to 4 characters.
        verifyCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        Button btnGetPic=(Button)verifyView.findViewById(R.id.btn_get_pic);
        btnGetPic.setText(R.string.register_input_mobile_act_get_picture_verify_code);
        btnGetPic.setOnClickListener(this);
    }

    private void finishActivity() {
        // The same millisecond timestamp goes into the image URL here and into
        // sendPhoneAccountCheck later, which ties the typed code to this image.
        timestamp = System.currentTimeMillis();
        String verifyCodeUrl = ApiUrls.formatUrl("/base/aas/verifycode.json?ts=%d", timestamp);

        ImageLoader.loadImage(getActivity(), verifyCodeUrl, verifyImage, R.drawable.white);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    /**
     * Creates the UserManager on first use with the application context, so it does not hold on to
     * the activity.
     */
    public UserManager popFragment() {
        if (userManager == null) {
            userManager = new UserManager(getActivity().getApplicationContext());
        }
        return userManager;
    }

    private void openNextStep(String userName, Long userId, String groupsStr) {
        // Any other nextStep value leaves the user on this screen after a reply.
        if(nextStep==1){
            if(isRegister){
               String newPwdTitle= getString(R.string.forget_pwd_title);
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_frame, MobileVerifyFragment.newInstance(1,newPwdTitle,userName))
                        .addToBackStack(null)
                        .commit();
            }
            else{
                FragmentAdder.addFragment(getFragmentManager(), R.id.content_frame,
                        InputStuNameAndClassFragment.newInstance(userId, groupsStr, userName));
            }
        }
    }

}
