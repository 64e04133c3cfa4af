/*
 * Shows a questionnaire as rating rows and submits the scores. onViewCreated clears the root
 * layout. onActivityCreated then parses the questionnaire JSON stored for msgId at contentUri and
 * adds one TeacherEncourageView per question. When a contact is given, it also puts that member's
 * name and role in the subtitle. The OK button submits only when every row is scored above zero,
 * and a reply with code 1 to request 1027 closes the screen. Back is held by a confirm dialog once
 * any row is rated.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.TeacherEncourageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师表扬列表界面
 *
 */
@FragmentName("TeacherEncourageFragment")
public class TeacherEncourageFragment extends BaseFragment
        implements View.OnClickListener, Selectable {

    /** 内容资源Uri */
    private Uri contentUri;

    /**
     * title and subTitle fill the title bar. msgId names the stored questionnaire and is the id
     * the submission is sent under.
     */
    private String title;
    private String subTitle;
    private String msgId;

    /**
     * groupNumber is sent with the submission. contactId selects whose name and role go in the
     * subtitle.
     */
    private String groupNumber;
    private String contactId;

    private TextView subTitleView;

    private LinearLayout rootLayout;
    /**
     * Holds one view per question, in question order. Each view's tag holds its question id as a
     * Long.
     */
    private List<TeacherEncourageView> encourageViews;

    private MessageDialog dialog;
    /**
     * The questionnaire as loaded; its msgId and id are copied into the submission.
     */
    private QuestionInfo.Questionnaire questionInfo;

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Every reply goes to the superclass first, and request 1027 is then also handled here.
        super.handleResponse(response);
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1027: {
                // Hides the progress from submitEncouragement. Code 1 closes the screen; anything
                // else shows the server message and keeps the ratings.
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    break;
                }
                finishCurrent();
                break;
            }
            default:
                break;
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.teacher_encourage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadQuestions adds rows to rootLayout, so it depends on onViewCreated having already
        // run.
        loadQuestions();
        if (StringUtils.isEmpty(contactId)) {
            return;
        }
        ContentQueries.MessageMember member = ContentQueries.MessageMember.queryMember(getActivity(),
                ClassTreeContract.MmUris.mmUri,
                getCurrentUserId(), msgId, contactId);
        if (member == null) {
            return;
        }

        String name = member.getName();
        String uType = member.getUType();

        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if ("2".equals(uType))  { // 老师
            sb.append(getString(R.string.group_members_teacher));
        } else if ("3".equals(uType)) { // 家长
            sb.append(getString(R.string.group_members_parent));
        }
        // The subtitle is replaced only when the text is longer than one character. For example, a
        // one-letter name with no role suffix keeps the subtitle passed in.
        if (sb.length() > 1) {
            subTitleView.setText(sb.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                if (encourageViews == null || encourageViews.isEmpty()) {
                    return;
                }
                List<QuestionInfo.QuestionItem> items = new ArrayList<>();
                // Stops at the first row scored zero or less, shows a tip and sends nothing. A
                // submission therefore always carries a positive score for every question.
                for (TeacherEncourageView view : encourageViews) {
                    QuestionInfo.QuestionItem temp = new QuestionInfo.QuestionItem();
                    temp.setId((Long) view.getTag());
                    int score = view.getRatingScore();
                    temp.setScore(score);
                    if (score <= 0) {
                        showShortToast(R.string.teacher_encourage_empty_tip);
                        return;
                    }
                    items.add(temp);
                }

                if (items.isEmpty()) {
                    return;
                }
                QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
                // A successful loadQuestions sets questionInfo together with encourageViews, so it
                // is available whenever rows exist.
                questionnaire.setMsgId(questionInfo.getMsgId());
                questionnaire.setId(questionInfo.getId());
                questionnaire.setQuestions(items);
                submitEncouragement(msgId, questionnaire);
                break;
            default:
                break;

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // getArguments() must not be null. Without a msgId there is nothing to load, so the screen
        // closes at once.
        contentUri = data.getParcelable("content_uri");
        title = data.getString("title");
        subTitle = data.getString("sub_title");
        msgId = data.getString("msg_id");

        groupNumber = data.getString("group_number");
        contactId = data.getString("contact_id");

        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog from onBackPressed is closed along with the view so it does not outlive it.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
        subTitleView = (TextView) view.findViewById(R.id.sub_title_text);
        subTitleView.setText(StringUtils.nullToEmpty(subTitle));
        rootLayout = (LinearLayout) view.findViewById(R.id.root_view);
        // Starts the layout empty so the rows added by loadQuestions are its only children.
        rootLayout.removeAllViews();
    }

    /**
     * 已有评分时弹出确认框并拦截返回
     */
    @Override
    public boolean onBackPressed() {
        if (encourageViews == null || encourageViews.isEmpty()) {
            return false;
        }

        for (TeacherEncourageView view : encourageViews) {
            QuestionInfo.QuestionItem temp = new QuestionInfo.QuestionItem();
            temp.setId((Long) view.getTag());
            int score = view.getRatingScore();
            temp.setScore(score);
            // Returning true consumes the back press while the dialog is shown. When every row is
            // still at zero, false lets back proceed.
            if (score > 0) {
                dialog = UIAction.createCancelEditDialogFor(getActivity(), this);
                dialog.show();
                return true;
            }
        }

        return false;
    }

    protected void loadQuestions() {
        // Each failed check closes the screen: no msgId, no stored record, empty content, JSON
        // that does not parse, or a questionnaire without questions.
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
            return;
        }

        ContentQueries.ContentRecord cr = ContentQueries.ContentRecord.query(getActivity(),
                contentUri, msgId, getCurrentUserId());
        if (cr == null) {
            finishCurrent();
            return;
        }

        String content = cr.getContent();
        if (StringUtils.isEmpty(content)) {
            finishCurrent();
            return;
        }

        QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(content);
        if (questionnaire == null) {
            finishCurrent();
            return;
        }
        List<QuestionInfo.QuestionItem> items = questionnaire.getQuestions();
        if (items == null || items.isEmpty()) {
            finishCurrent();
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        encourageViews = new ArrayList<>();
        TeacherEncourageView view = null;
        // Rows are numbered from 1, so three questions bind as 1, 2 and 3.
        int i = 1;
        for (QuestionInfo.QuestionItem item : items) {
            view = (TeacherEncourageView) inflater.inflate(R.layout.teacher_encourage_view, rootLayout, false);
            view.bind(i, item);
            // The question id is stored on the view tag and read back in onClick and
            // onBackPressed.
            view.setTag(item.getId());
            encourageViews.add(view);
            rootLayout.addView(view);
            i++;
        }
        questionInfo = questionnaire;
    }

    public void submitEncouragement(String id, QuestionInfo.Questionnaire encouragement) {
        // An empty id or a null questionnaire is ignored. The progress shown below is dismissed by
        // the 1027 branch of handleResponse.
        if (StringUtils.isEmpty(id) || encouragement == null) {
            return;
        }

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, true);
        MessageManager.getInstance(getActivity().getApplicationContext())
                .sendQuestionJoin(groupNumber,id,  getCurrentUserId(), encouragement,4, new WeakRefResponseListener(this), contentUri, "1032");
    }
}
