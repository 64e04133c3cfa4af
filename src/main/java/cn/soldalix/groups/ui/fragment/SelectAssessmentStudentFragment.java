/*
 * Lists the students for one assessment message and lets the user open each student's evaluation
 * screen. The student list is requested in onActivityCreated, and the reply with id 9993 fills a
 * PraxisRankAdapter. This fragment provides each row's avatar, name and evaluated or waiting label
 * from the adapter's items. When an evaluation screen returns RESULT_OK, any numeric "text" reply
 * is written to the local content record and the list is requested again. Back then finishes with
 * a result if a reply came in.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GrowRecordLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.EvaluateStudentResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PraxisRankAdapter;
import cn.soldalix.groups.ui.adapter.SettingsListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 选择应用的对象(学生)
 * 
 */
@FragmentName("SelectAssessmentStudentFragment")
public class SelectAssessmentStudentFragment extends BaseListFragment
		implements PraxisRankAdapter.ImageUrlProvider,
		SettingsListAdapter.TitleProvider, SettingsListAdapter.SubtitleProvider {
	private GrowRecordLogic service;
	private PraxisRankAdapter adapter;

	/**
	 * Copied from the fragment arguments in onCreate and sent with every list request and
	 * evaluation intent.
	 */
	private String msgId;
	private String groupNumber;
	private String messageType;
	/**
	 * Non-null only after an evaluation screen returned a "text" extra; the back button checks it
	 * to decide whether to finish with a result.
	 */
	private String replyText;
	private Integer textType;
	private String gradeId;

	@Override
	protected int getTitleResId() {
		return R.string.select_evaluate_student_title;
	}

	private EvaluateStudentResp.StudentInfo getStudent(int position) {
		// Reads from the adapter, so it only works after onActivityCreated has created it.
		return (EvaluateStudentResp.StudentInfo) adapter.getItem(position);
	}

	@Override
	public void onResponse(Response response) {
		if (!isAdded()) {
			return;
		}
		EvaluateStudentResp resp;
		switch (response.getRequestInfo().getRequestId()) {
		// On success the new list replaces the adapter's items; a null list keeps the current
		// rows, and a failed reply shows the server message.
		case 9993:
			resp = (EvaluateStudentResp) response.getData();
			if (resp != null && resp.getCode() == 1) {
				List<EvaluateStudentResp.StudentInfo> items = resp.getDatas();
				if (items == null) {
					return;
				}
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no "grade_id" argument, the current user id is used in its place.
		if (StringUtils.isEmpty(gradeId)) {
			gradeId = getCurrentUserId();
		}
		// This fragment serves as the adapter's image, score and title provider, answering through
		// getImageUrl, getTitle and getSubtitle.
		adapter = new PraxisRankAdapter();
		adapter.setImageUrlProvider(this);
		adapter.setScoreProvider(this);
		adapter.setTitleProvider(this);
		listView.setAdapter(adapter);
		service = new GrowRecordLogic(getActivity().getApplicationContext());
		ensureHandler();
		service.getAssessStudentList(msgId, groupNumber, messageType, gradeId,
				new WeakRefResponseListener(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()) {
			return;
		}
		// Cancelled or failed results go to the base class unchanged.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (data != null) {
			replyText = data.getStringExtra("text");
			if (replyText != null) {
				ContentQueries.ContentRecord record = ContentQueries.ContentRecord
						.getRecord(getActivity(),
								MessageManager.buildMessageUri(groupNumber),
								msgId, gradeId);
				// Integer.parseInt throws NumberFormatException if the returned text is not a
				// decimal integer.
				record.setValue(Integer.parseInt(replyText));
			}
		}

		// The list is requested again after every OK result, whether or not a reply was stored, so
		// each student's status refreshes.
		ensureHandler();
		service.getAssessStudentList(msgId, groupNumber, messageType, gradeId,
				new WeakRefResponseListener(this));

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_img_btn: {
			// Finishes with an empty result intent once any reply has arrived; otherwise back
			// behaves normally.
			if (replyText != null) {
				Intent intent = new Intent();
				setResultAndFinish(intent);
				replyText = null;
			} else {
				getActivity().onBackPressed();
			}
		}
			break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		msgId = bundle.getString("msg_id");
		groupNumber = bundle.getString("group_number");
		messageType = bundle.getString("message_type");
		textType = bundle.getInt("text");
		gradeId = bundle.getString("grade_id");
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		EvaluateStudentResp.StudentInfo item = (EvaluateStudentResp.StudentInfo) parent
				.getItemAtPosition(position);
		if (item == null)
			return;
		Long userId = item.getUserId();
		// The student's type "1" is passed as a boolean, the same test getSubtitle uses to label a
		// student as already evaluated.
		Intent intent = NormalActivity.buildEvaluateStudentIntent(getActivity(), groupNumber,
				messageType, msgId, String.valueOf(userId),
				"1".equals(item.getType()), textType, item.getName());
		intent.putExtra("grade_id", gradeId);
		// The request code 2 is not checked in onActivityResult, which handles every OK result the
		// same way.
		startActivityForResult(intent, 2);
	}

	@Override
	public String getImageUrl(int position) {
		return StringUtils.nullToEmpty(getStudent(position).getAvatar());
	}

	@Override
	public String getTitle(int position) {
		return StringUtils.nullToEmpty(getStudent(position).getName());
	}

	@Override
	public String getSubtitle(int position) {
		EvaluateStudentResp.StudentInfo item = getStudent(position);
		String text = item.getType();
		int resId;
		// Type "1" shows the evaluated label; any other value, including null or empty, shows the
		// waiting label.
		if (!StringUtils.isEmpty(text) && "1".equals(text)) {
			resId = R.string.teacher_appraisal_appraisaled;
		} else {
			resId = R.string.grow_evaluate_state_wait;
		}
		return getString(resId);
	}
}
