/*
 * Shows one group or class application and lets the user approve or reject it. onActivityCreated
 * requests the details for the autowired group number, and handleResponse passes them to
 * showGroupInfo. showGroupInfo fills the views and shows either the earlier audit result or the
 * agree and disagree buttons. Agree submits an audit value of 2 at once. Disagree first opens a
 * text editor, and its OK result submits value 1 with the reason. A successful submit reply closes
 * the screen with an OK result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

@FragmentName("ClassAndGroupApplyDetailFragment")
public class ClassAndGroupApplyDetailFragment extends TitleBarFragment {

    private ImageView mAvatarView;

    /** 组名 */
    private TextView mGroupNameView;

    private TextView mCampusNameView;


    private View mEduDateLayout;

    private TextView mEduDateView;

    private Button mAgreeBtn;

    private Button mDisagreeBtn;


    /**
     * Created in onActivityCreated; submitAudit depends on it, so audits can only be sent after
     * that point.
     */
    private GroupManager mGroupApplyService;

    /**
     * These public fields are filled from the intent extras under the annotation keys, and
     * newIntent puts them there through ArgumentInjector.
     */
    @SimpleAutowire("group_number")
    public String mGroupNumber;

    @SimpleAutowire("title")
    public String mTitle;

    @SimpleAutowire("sub_title")
    public String mSubTitle;

    // 审核结果
    private TextView mAuditResult;

    public static final Intent newIntent(Context context, String groupNumber, String subTitle, String title) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ClassAndGroupApplyDetailFragment.class);
        ArgumentInjector.injectIntent(intent, ClassAndGroupApplyDetailFragment.class, groupNumber, subTitle, title);
        return intent;
    }

    /**
     * Loading, empty-URI and failure all show the same small group cover. The loaded logo
     * thumbnail is cropped to a circle and scaled exactly to the view.
     */
    public void showGroupInfo(GroupInfo info) {
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_group_cover_small);
        builder.showImageForEmptyUri(R.drawable.ic_group_cover_small);
        builder.showImageOnFail(R.drawable.ic_group_cover_small);
        builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
        com.nostra13.universalimageloader.core.DisplayImageOptions options = builder.build();
        String url = UrlHelper.ApiUrls.getThumbUrl(info.getLogo());
        ImageLoaderUtils.displayImageWithOptions(mAvatarView, url, options);

        // 组名
        mGroupNameView.setText(StringUtils.emptyIfNull(info.getName()));
        // 学校名
        mCampusNameView.setText(StringUtils.emptyIfNull(info.getCampusName()));

        String eduDate = info.getEduDate();
        // The education date row is only ever made visible here, never hidden, so it relies on the
        // layout starting it hidden.
        if (StringUtils.isNotEmpty(eduDate)) {
            mEduDateLayout.setVisibility(View.VISIBLE);
            mEduDateView.setText(eduDate);
        }
        GroupInfo.AuditInfo audit = info.getAudit();
        // An audit value of 0 means no decision yet, so the buttons appear. Any other value shows
        // the result, worded and colored as agreement only for 2, which the agree button sends;
        // the 1 sent on rejection gets the disagree wording and background.
        if (audit != null && audit.getIsAudit() != 0) {
            mAuditResult.setVisibility(View.VISIBLE);
            boolean isAgree = audit.getIsAudit() == 2;
            String result = String.format(getString(R.string.audit_result), audit.getDescribe(), getString(isAgree ? R.string.audit_result_agree : R.string.audit_result_disargee));
            mAuditResult.setText(result);
            mAuditResult.setBackgroundResource(isAgree ? R.drawable.bg_footer_btn : R.drawable.bg_del_btn);
        } else {
            mAgreeBtn.setVisibility(View.VISIBLE);
            mDisagreeBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The request body carries only the group id and the audit, with the value and the reason in
     * describe; the agree button passes an empty reason.
     */
    public void submitAudit(int isAudit, String describe) {
        // 发送审核结果
        GroupResp groupResp = new GroupResp();
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setGroupId(mGroupNumber);
        GroupInfo.AuditInfo audit = new GroupInfo.AuditInfo();
        audit.setIsAudit(isAudit);
        audit.setDescribe(describe);
        groupInfo.setAudit(audit);
        groupResp.setGroup(groupInfo);

        showProgressDialog(R.string.submitting_data, true);
        // This fragment is passed as the listener directly, unlike the detail request, which goes
        // through a weak-reference wrapper.
        mGroupApplyService.approveGroupAndClass(groupResp, this);
    }
    
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            default:
                super.handleResponse(response);
                break;

            // Detail reply: views are filled only for code 1 with a group present; otherwise the
            // screen stays blank apart from the titles.
            case 330:
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    GroupInfo groupInfo = resp.getGroup();
                    if (groupInfo != null) {
                        showGroupInfo(groupInfo);
                    }
                }
                break;
            
            // Submit reply: only code 1 finishes with an empty OK intent; on failure the progress
            // closes and the buttons stay for another try.
            case 331:
                dismissProgress();
                GroupResp sr = (GroupResp) response.getData();
                if (sr != null && sr.getCode() == 1) {
                    setResultAndFinish(new Intent());
                } 
                break;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress dialog opened here is closed by the reply for request id 330 in
        // handleResponse.
        showProgressDialog();

        mGroupApplyService = new GroupManager(getActivity().getApplicationContext());
        mGroupApplyService.getApplyDetail(mGroupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // A missing data intent is passed on like a cancel, so getStringExtra below never runs on
        // null.
        if (Activity.RESULT_OK != resultCode || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request code 1 comes only from the disagree button; an empty reason sends nothing,
            // so no rejection goes out without a reason.
            case 1:
                String text = data.getStringExtra("text");
                if (StringUtils.isNotEmpty(text)) {
                    submitAudit(1, text);
                }
                break;
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // 审核通过
            case R.id.agree_btn:
                // 发送审核结果
                submitAudit(2, "");
                break;

            // 审核未通过
            case R.id.disagree_btn:
                // 编写不同意原因
                Intent intent = EditSingleText.newIntent(getActivity());
                // The editor gets a title, an empty starting text, a hint and the empty-content
                // message; the remaining numbers and flag are passed through as given.
                EditSingleText.putTextExtras(intent, "不同意原因", "", "请输入不同意原因", R.string.principal_mail_box_content_empty,
                        getString(R.string.principal_mail_box_content_empty), 8, true, 1000);
                EditSingleText.buildFragment(intent);
                startActivityForResult(intent, 1);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Titles come from the autowired fields, which are already filled when the view is
        // created.
        UIAction.setTitleText(this, mTitle);
        UIAction.setSubTitleText(this, mSubTitle);

        mAvatarView = (ImageView) findViewInRoot(R.id.avatar);

        mGroupNameView = (TextView) findViewInRoot(R.id.group_name);

        mCampusNameView = (TextView) findViewInRoot(R.id.group_campus_name);

        mEduDateLayout = findViewInRoot(R.id.group_edu_date_layout);

        mEduDateView = (TextView) findViewInRoot(R.id.group_edu_date);

        mAgreeBtn = (Button) findViewInRoot(R.id.agree_btn);
        mDisagreeBtn = (Button) findViewInRoot(R.id.disagree_btn);

        mAuditResult = (TextView) findViewInRoot(R.id.audit_result);

        // Both buttons send clicks to onClick, which sends any other view id to the base class.
        mAgreeBtn.setOnClickListener(this);
        mDisagreeBtn.setOnClickListener(this);
    }

    @Override
    protected int popFragment() {
        // The layout returned here holds every view id looked up in onViewCreated.
        return R.layout.class_group_apply_detail;
    }
}
