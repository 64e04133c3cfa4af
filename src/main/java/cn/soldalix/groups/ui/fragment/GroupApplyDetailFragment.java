/*
 * Shows one person's request to join a group and lets the viewer approve or reject it. onCreate
 * reads the group number, contact id and semi-open flag, and onViewCreated binds the views and
 * hides the content until data arrives. onActivityCreated first shows any cached detail, then
 * requests fresh data; the reply arrives in handleResponse as request 295 and is drawn by
 * showGroupInfo. Approving sends an audit update through either a semi-open or a normal call,
 * while rejecting opens a text-entry screen for a reason. A successful result from either closes
 * this screen through setResultAndFinish with an empty intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ExtraInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;
import java.util.List;

@FragmentName("GroupApplyDetailFragment")
public class GroupApplyDetailFragment extends BaseFragment implements View.OnClickListener {

	private String mGroupNumber;
	private String mContactId;
    /**
     * Chooses which approval call is used, and is passed on to the reject screen.
     */
    private boolean mIsSemiOpen;

    /**
     * Holds all detail content; stays hidden until a response with a non-null first relation is
     * shown.
     */
    private View mRootView;
    private View mIdentityView;
    private TextView mIdentity;
    private View mMobileLayout;
    private TextView mMobile;
    private TextView mNickName;

    private LinearLayout mParentView;
    private LinearLayout mStudentView;
    private View mStudentBirthdayView;
    private TextView mStudentBirthdayText;
    /**
     * Shows the audit description instead of the buttons when the audit state is anything other
     * than 0.
     */
    private TextView mSectionTitle;
    /**
     * Agree and disagree buttons, shown only when the audit state is 0.
     */
    private View mActions;

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.group_apply_detail, container, false);
	}

    /**
     * Runs after onViewCreated, so the views exist when the cached response is drawn. The cache
     * key combines the user, the apply_detail tag, the group number and the contact id, so each
     * applicant in each group has its own entry. ensureHandler is called before the network
     * request is issued.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String key = GroupManager.buildGroupFileKey(userId, "apply_detail", mGroupNumber, mContactId);
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, key, GroupResp.class);
        if (resp != null && resp.getCode() == 1) {
            showGroupInfo(resp);
        }
        ensureHandler();
		GroupManager manager = new GroupManager(getActivity());
		manager.getGroupApplyDetail(userId, mGroupNumber, mContactId, "apply_detail", true,
                                new WeakRefResponseListener(this));
	}

    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.person_info_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        mRootView = view.findViewById(R.id.root_view);
        mRootView.setVisibility(View.GONE);
        mIdentityView = view.findViewById(R.id.identity_view);
        mIdentity = (TextView) view.findViewById(R.id.identity);
        mMobileLayout = view.findViewById(R.id.mobile_layout);
        mMobile = (TextView) view.findViewById(R.id.mobile);
        mNickName = (TextView) view.findViewById(R.id.nick_name);

        mParentView = (LinearLayout) view.findViewById(R.id.parent_view);
        mStudentView = (LinearLayout) view.findViewById(R.id.student_view);
        mStudentBirthdayView = view.findViewById(R.id.student_birthday);
        mStudentBirthdayText = (TextView) view.findViewById(R.id.birthday);
        mSectionTitle = (TextView) view.findViewById(R.id.section_title);
        mSectionTitle.setVisibility(View.GONE);
        mActions = view.findViewById(R.id.actions);
        mActions.setVisibility(View.GONE);

        view.findViewById(R.id.agree).setOnClickListener(this);
        view.findViewById(R.id.approval_disagree).setOnClickListener(this);

    }

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mGroupNumber = bundle.getString("group_number");
        mContactId = bundle.getString("contact_id");
        mIsSemiOpen = bundle.getBoolean("is_semi_open");
	}

    /**
     * Requests 296 and 302 are approval replies: they dismiss the progress dialog and finish the
     * screen on code 1. Request 295 is the detail reply and redraws the view on code 1. A null
     * reply or any other code for these three falls through to the response message; other request
     * ids go to the base class.
     */
    @Override
	protected void handleResponse(Response response) {
		if(!isAdded()) {
			return;
		}
		int requestId = response.getRequestInfo().getRequestId();
		switch (requestId) {
			case 296:
			case 302:
                dismissProgress();
                BaseResp br = (BaseResp) response.getData();
                if (br != null && br.getCode() == 1) {
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            case 295:
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showGroupInfo(resp);
                    return;
                }
                break;
			default:
				super.handleResponse(response);
				return;
		}
        UIAction.showResponseMessage(this, getActivity(), response, 0);
	}

	/**
	 * Request 1 is the disagree screen; an OK result from it closes this screen as well. Non-OK
	 * results go to the base class, and OK results with other request codes are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()) {
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
                case 1:
                    setResultAndFinish(new Intent());
                    break;
                default:
                    break;
			}
		} else {
            super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		} else if (id == R.id.agree) {
            GroupResp resp = new GroupResp();
            GroupRelationInfo relationInfo = new GroupRelationInfo();
            relationInfo.setUserId(mContactId);
            relationInfo.setIsAudit(2);
            relationInfo.setGroupId(mGroupNumber);
            resp.setRelation(relationInfo);

            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            // Semi-open groups use a separate approval call; both paths build the manager on the
            // application context.
            if (mIsSemiOpen) {
                GroupManager manager = new GroupManager(getActivity().getApplicationContext());
                manager.approveSemiOpen(resp, new WeakRefResponseListener(this));
                return;
            }

            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            manager.updateGroupApply(getCurrentUserId(), resp, new WeakRefResponseListener(this));
        } else if (id == R.id.approval_disagree) {
			Intent intent = NormalActivity.createApprovalDisagreeIntent(getActivity(), mGroupNumber, mContactId, mIsSemiOpen);
            EditSingleText.putTextExtras(intent, getString(R.string.approval_disagree), null,
                    getString(R.string.disagree_relation_hint), R.string.disagree_relation_hint,
                    getString(R.string.disagree_relation_hint), 3, true, 32);
			startActivityForResult(intent, 1);
        }
	}

    /**
     * Only the first relation is shown; a null or empty list, or a null first entry, hides the
     * whole content.
     */
    private void showGroupInfo(GroupResp resp) {
        List<GroupRelationInfo> relations = resp.getRelations();
        if (relations == null || relations.isEmpty()) {
            mRootView.setVisibility(View.GONE);
            return;
        }
        GroupRelationInfo info = relations.get(0);
        if (info == null) {
            mRootView.setVisibility(View.GONE);
            return;
        }
        mRootView.setVisibility(View.VISIBLE);

        // User type 2 shows as teacher, 3 as parent with a list of their students, and 4 as
        // student with an optional birthday. Any other value hides only the identity row and
        // leaves the parent and student sections as they were.
        String identity = info.getUserType();
        mIdentityView.setVisibility(View.VISIBLE);
        if ("2".equals(identity)) {
            mIdentity.setText(getString(R.string.identity_teacher));
            mParentView.setVisibility(View.GONE);
            mStudentView.setVisibility(View.GONE);
        } else if ("3".equals(identity)) {
            mIdentity.setText(getString(R.string.identity_parent));
            mStudentView.setVisibility(View.GONE);
            mParentView.setVisibility(View.VISIBLE);
            addStudentViews(info.getUserRelations());
        } else if ("4".equals(identity)) {
            mIdentity.setText(getString(R.string.identity_student));
            mStudentView.setVisibility(View.VISIBLE);
            mParentView.setVisibility(View.GONE);
            String birthDay = info.getBirthDay();
            // The birthday row shows only when the text parses as a GMT time.
            if (!StringUtils.isEmpty(birthDay)) {
                Date date = TimeFormatUtil.parseGmtTime(getActivity(), birthDay);
                if (date != null) {
                    mStudentBirthdayView.setVisibility(View.VISIBLE);
                    mStudentBirthdayText.setText(TimeFormatUtil.formatDate(getActivity(), date));
                } else {
                    mStudentBirthdayView.setVisibility(View.GONE);
                }
            } else {
                mStudentBirthdayView.setVisibility(View.GONE);
            }
        } else {
            mIdentityView.setVisibility(View.GONE);
        }

        mNickName.setText(StringUtils.nullToEmpty(info.getName()));

        String mobile = info.getMobile();
        if (StringUtils.isEmpty(mobile)) {
            mMobileLayout.setVisibility(View.GONE);
        } else {
            mMobileLayout.setVisibility(View.VISIBLE);
            mMobile.setText(StringUtils.nullToEmpty(mobile));
        }

        // The audit area is driven by a JSON extra field. An audit state of 0 shows the buttons,
        // and any other value shows the description. Missing JSON, a failed parse, a missing audit
        // detail or a null state hides both.
        String commonJson = info.getCommonJson();
        if (StringUtils.isEmpty(commonJson)) {
            mSectionTitle.setVisibility(View.GONE);
            mActions.setVisibility(View.GONE);
        } else {
            ExtraInfo extraInfo = ExtraInfo.parse(commonJson);
            if (extraInfo != null) {
                ExtraInfo.ExtraDetail detail = extraInfo.getAudit();
                if (detail != null) {
                    Integer showType = detail.getIsAudit();
                    if (showType != null) {
                        //showType=0 显示同意，拒绝按钮，否则显示文字
                        if (showType == 0) {
                            mSectionTitle.setVisibility(View.GONE);
                            mActions.setVisibility(View.VISIBLE);
                        } else {
                            mSectionTitle.setVisibility(View.VISIBLE);
                            mSectionTitle.setText(StringUtils.nullToEmpty(detail.getDescribe()));
                            mActions.setVisibility(View.GONE);
                        }
                    } else {
                        mSectionTitle.setVisibility(View.GONE);
                        mActions.setVisibility(View.GONE);
                    }
                } else {
                    mSectionTitle.setVisibility(View.GONE);
                    mActions.setVisibility(View.GONE);
                }
            } else {
                mSectionTitle.setVisibility(View.GONE);
                mActions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one row per related student, replacing earlier rows. A null or empty list returns
     * before clearing, so rows from an earlier call stay.
     */
    private void addStudentViews(List<GroupRelationInfo> relations) {
        if (relations == null || relations.isEmpty()) {
            return;
        }
        mParentView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (GroupRelationInfo relation : relations) {
            View view = inflater.inflate(R.layout.apply_student_item, mParentView, false);
            TextView studentName = (TextView) view.findViewById(R.id.student_name);
            studentName.setText(StringUtils.nullToEmpty(relation.getName()));

            View sex = view.findViewById(R.id.student_sex);
            TextView sexValue = (TextView) view.findViewById(R.id.sex);
            // Codes equal to Constants.OrderState FIRST and SECOND show male and female; any other
            // code, or null, hides the sex row.
            Integer sexValueNumber = relation.getSex();
            if (sexValueNumber != null) {
                sex.setVisibility(View.VISIBLE);
                if (Constants.OrderState.FIRST.equals(sexValueNumber)) {
                    sexValue.setText(getString(R.string.sex_man));
                } else if (Constants.OrderState.SECOND.equals(sexValueNumber)) {
                    sexValue.setText(getString(R.string.sex_woman));
                } else {
                    sex.setVisibility(View.GONE);
                }
            } else {
                sex.setVisibility(View.GONE);
            }

            // Divider backgrounds depend on which row is last. When the birthday row is hidden,
            // the sex row loses its divider; otherwise the sex row keeps one and the birthday row,
            // now last, has none.
            View birthdayView = view.findViewById(R.id.student_birthday);
            TextView birthdayText = (TextView) view.findViewById(R.id.birthday);
            String birthDay = relation.getBirthDay();

            if(StringUtils.isEmpty(birthDay)) {
                birthdayView.setVisibility(View.GONE);
                UIAction.setBackgroundKeepPadding(sex, R.drawable.bg_pref_item_divider_none);
            }

            Date date = TimeFormatUtil.parseGmtTime(getActivity(), birthDay);

            if (date == null) {
                birthdayView.setVisibility(View.GONE);
                UIAction.setBackgroundKeepPadding(sex, R.drawable.bg_pref_item_divider_none);
            } else {
                birthdayView.setVisibility(View.VISIBLE);
                birthdayText.setText(TimeFormatUtil.formatDate(getActivity(), date));
                UIAction.setBackgroundKeepPadding(sex, R.drawable.bg_pref_item_divider);
                UIAction.setBackgroundKeepPadding(birthdayView, R.drawable.bg_pref_item_divider_none);
            }
            mParentView.addView(view);
        }
    }
}
