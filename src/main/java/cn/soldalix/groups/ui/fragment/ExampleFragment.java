/*
 * Shows a questionnaire stored in a content provider record and lets the user pick one option per
 * question before submitting. onCreate reads msg_id, title and category_id. onActivityCreated
 * registers an observer on the category URI, built with the handler and code 1, and loads the
 * questionnaire; a message with what 1 re-runs loadQuestion. Picks are kept in selectedOptions,
 * mapping question id to option id, and the adapter reads them when binding rows. The confirm
 * button opens a dialog, and OK sends the picks through submitAnswers. Joined questionnaires are
 * shown read-only with their score, and onDestroyView unregisters the observer and closes any open
 * dialogs.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.ResourceData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.ExampleView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问卷答题页面
 */
@FragmentName("ExampleFragment")
public class ExampleFragment extends PrefListFragment
        implements Handler.Callback, ExampleView.OptionSelectListener, Selectable{

    /**
     * Non-null only between onActivityCreated and onDestroyView; it also serves as the guard
     * against registering twice.
     */
    private HandlerContentObserver contentObserver;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the fragment and routes
     * its messages to handleMessage.
     */
    private Handler handler = new Handler(this);
    private String msgId;
	private String title;
	private String categoryId;
	
	private TextView titleView;
	private TextView scoreView;
	private View itemView;
	private ImageButton rightButton;
	private QuestionInfo.Questionnaire questionInfo;
	private ExampleAdapter adapter;
	/**
	 * Maps question id to chosen option id. It is null until the first pick and holds one entry
	 * per answered question, because a new pick replaces the old one.
	 */
	private HashMap<Long, Long> selectedOptions;
	/**
	 * True when the questionnaire's join flag is set. In that case answers are read-only, the
	 * confirm button is hidden and back is not intercepted.
	 */
	private boolean isScored;
	private MessageDialog submitDialog;
	private MessageDialog tipDialog;
	
	private void loadQuestion(String msgId) {
	    // Runs from onActivityCreated and again on every reload message, so it must cope with
	    // repeated calls. A missing record or empty content closes the screen.
	    questionInfo = queryQuestion(msgId, categoryId);
	    if (questionInfo == null) {
	        finishCurrent();
	        return;
	    }
	    isScored = questionInfo.isJoinFlagTrue();
	    if (!isScored) {
	        rightButton.setVisibility(View.VISIBLE);
	    } else {
	        rightButton.setVisibility(View.GONE);
	    }
	    String title = questionInfo.getTitle();
	    titleView.setText(StringUtils.nullToEmpty(title));
	    itemView.setVisibility(View.VISIBLE);
	    if (questionInfo.getFullScore() != null) {
	        String fullScoreStr = getString(R.string.full_score_fmt, questionInfo.getFullScore());
	        // Open questionnaires show only the full score. Joined ones also append the earned
	        // score, which defaults to 0 when absent.
	        if (!isScored) {
	            scoreView.setText(StringUtils.nullToEmpty(fullScoreStr));
	        } else {
	            String score;
	            // 如果没有获得分数传0
	            if (questionInfo.getScore() != null) {
	                score = getString(R.string.score_fmt, questionInfo.getScore());
	            } else {
	                score = getString(R.string.score_fmt, 0);
	            }
	            StringBuilder sb = new StringBuilder();
	            sb.append(fullScoreStr).append(score);

	            SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
	            // Only the appended score is coloured. With a full-score text of 6 characters and
	            // a score text of 4, the span covers indices 6 to 9.
	            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.encourage_text_color)),
	                    fullScoreStr.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            scoreView.setText(style);
            }
        }
	    List<QuestionInfo.QuestionItem> questions = questionInfo.getQuestions();

	    // This is the same lazily created adapter that the list received in onViewCreated.
	    ExampleAdapter adapter = getAdapter();
	    // Read-only is set before the data so that the following refresh binds every row in the
	    // correct mode.
	    adapter.setReadOnly(isScored);
	    adapter.setData(questions);
	    adapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds each question as a numbered, coloured title above an ExampleView of its options. In
	 * read-only mode the option listener is cleared, so picks are not reported to
	 * onOptionSelected.
	 */
	private class ExampleAdapter extends BaseListAdapter2<QuestionInfo.QuestionItem> {

        private ExampleView.OptionSelectListener questionListener;
        private boolean readOnly;
        private int textColor;
		
		public ExampleAdapter(Context context) {
			super(context);
			textColor = context.getResources().getColor(R.color.second_text_color);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // Rows are reused through the ViewHolder stored as the view's tag.
		    ViewHolder holder = null;
		    View view = null;
			if (convertView == null) {
			    holder = new ViewHolder();
			    view = getInflater().inflate(R.layout.example_list_item, parent, false);
			    holder.titleView = (TextView) view.findViewById(R.id.title);
			    holder.exampleView = (ExampleView) view.findViewById(R.id.example_view);
			    view.setTag(holder);
			} else {
			    view = convertView;
			    holder = (ViewHolder) view.getTag();
			}
			QuestionInfo.QuestionItem item = getItem(position);
			String title = item.getTitle();
			// A missing question score is shown as 0.
			int score = item.getScore() != null ? item.getScore() : 0;
			String titleStr = getString(R.string.question_title_fmt, position + 1, StringUtils.nullToEmpty(title), score);
			SpannableStringBuilder builder = new SpannableStringBuilder(titleStr);
			// 题号颜色
			int start = 0 + String.valueOf(position + 1).length() + 1;
			builder.setSpan(new ForegroundColorSpan(textColor), 0, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			
			// 分数颜色
			start = titleStr.lastIndexOf("（");
			int end = titleStr.length();
			builder.setSpan(new ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.titleView.setText(builder);
			
			if (!readOnly) {
			    long questionId = item.getId();
			    // Restores the earlier pick for this question into the reused ExampleView, since
			    // scrolling rebinds rows.
			    if (selectedOptions != null && selectedOptions.containsKey(questionId)) {
                    holder.exampleView.setSelectOptionId(selectedOptions.get(questionId));
                }
			    holder.exampleView.setQuestionListener(questionListener);
			} else {
			    holder.exampleView.setQuestionListener(null);
			}
			holder.exampleView.bindQuestion(getActivity(), item, readOnly);
			return view;
		}

		public void setQuestionListener(ExampleView.OptionSelectListener questionListener) {
			this.questionListener = questionListener;
		}
		
		public void setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}
		
		class ViewHolder {
		    TextView titleView;
		    ExampleView exampleView;
		}
	}

    /**
     * Created once and wired to this fragment as its option listener, so onViewCreated and
     * loadQuestion share the same instance.
     */
    public ExampleAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ExampleAdapter(getActivity());
            adapter.setQuestionListener(this);
        }
        return adapter;
    }
    
    @Override
    public boolean onBackPressed() {
        // Back is intercepted only for an open questionnaire with at least one pick. In that case
        // a dialog is shown and true is returned instead of leaving the screen.
        if (isScored) {
            return false;
        } else {
            if(selectedOptions == null || selectedOptions.isEmpty()){
                return false;
            } else {
                tipDialog = UIAction.createSettingsDialog(getActivity(), this);
                tipDialog.show();
                return true;
            }
        }
    }

	@Override
	public void onOptionSelected(long questionId, long optionId) {
	    if (selectedOptions == null) {
	        selectedOptions = new HashMap<Long, Long>();
	    }
	    if (selectedOptions.containsKey(questionId)) {
	        selectedOptions.remove(questionId);
	    }
	    selectedOptions.put(questionId, optionId);
	    // Refreshes the list so the rows rebind with the new selection.
	    getAdapter().notifyDataSetChanged();
	}

    /**
     * 递交问卷
     *
     * @param questionnaire 问卷
     * @param categoryId    问卷分类
     * @param userId        提交用户
     * @param l             请求完成后的回调
     */
	protected void submitQuestion(QuestionInfo.Questionnaire questionnaire, String categoryId, String userId, Response.ResponseListener l) {
        CourseMessageManager manager = new CourseMessageManager(getActivity().getApplicationContext());
        manager.submitQuestion(questionnaire, categoryId, userId, l);
    }

    protected Uri getQuestionUri(String msgId) {
		return CourseMessageManager.buildMessageUri(msgId);
	}
	
	protected QuestionInfo.Questionnaire queryQuestion(String msgId, String categoryId) {
	    // The URI is built from categoryId, while msgId and the current user id go into the query
	    // itself.
	    ContentQueries.ExtendedMessageRecord record = ContentQueries.ExtendedMessageRecord.query5(getActivity(), getQuestionUri(categoryId), msgId, getCurrentUserId());
	    if (record == null) {
	        return null;
	    }
	    String content = record.getContent();
	    if (StringUtils.isEmpty(content)) {
            return null;
        }
	    // Parses the stored JSON content into the questionnaire.
	    return QuestionInfo.Questionnaire.fromJson(content);
	}

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Progress is dismissed for every response that arrives while the fragment is attached,
        // before branching on the request id.
        dismissProgress();
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        // A success code of 1 needs nothing further here; any failure shows the response message.
        if (requestId == 3077) { // 提交问卷
            ResourceData resp = (ResourceData) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive after detach are ignored. Returning false in every case lets the
        // Handler's own handleMessage run as well.
        if (!isAdded()) {
            return false;
        }
        final int what = msg.what;
        switch (what) {
        case 1:
            loadQuestion(msgId);
            break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips both re-registration and the reload when an observer already exists. onDestroyView
        // clears the field, so a recreated view registers again.
        if (contentObserver != null) {
            return;
        }
        contentObserver = new HandlerContentObserver(handler, 1);
        // notifyForDescendants is true, so changes under the category URI also trigger a reload.
        getActivity().getContentResolver().registerContentObserver(
                getQuestionUri(categoryId), true, contentObserver);
        loadQuestion(msgId);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            if (questionInfo == null) {
                return;
            }
            List<QuestionInfo.QuestionItem> questions = questionInfo.getQuestions();
            if (questions == null || questions.isEmpty()) {
                return;
            }
            String message = getString(R.string.submit_question);
            int total = questions.size();
            // Counts unanswered questions. For example, 10 questions with 7 picks produce the tip
            // with 3 instead of the plain confirm text.
            int finished = selectedOptions != null ? selectedOptions.size() : 0;
            if (finished != total) {
                message = getString(R.string.submit_question_tip_title, total - finished);
            }
            submitDialog = UIAction.createCommonDialog(getActivity());
            submitDialog.setTitle(R.string.tip);
            submitDialog.setMessage(message);
            // Cancel only closes the dialog.
            submitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (DialogInterface.OnClickListener) null);
        
            submitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The loading indicator is shown before sending, and handleResponse
                            // dismisses it.
                            showLoadingWithId(R.string.submitting_data, true);
                            submitAnswers();
                        }
                    });
            submitDialog.show();
        } else {
            super.onClick(v);
        }
    }

    /**
     * 提交答案
     */
    private void submitAnswers() {
        // Sends a stripped questionnaire: its id and msgId, plus one item per answered question
        // holding only the question id and a single option id. HashMap iteration follows no
        // question order, and with no picks an empty list is sent.
        QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
        questionnaire.setId(questionInfo.getId());
        questionnaire.setMsgId(questionInfo.getMsgId());

        List<QuestionInfo.QuestionItem> itemList = new ArrayList<QuestionInfo.QuestionItem>();
        questionnaire.setQuestions(itemList);
        if (selectedOptions != null && !selectedOptions.isEmpty()) {
            for (Map.Entry<Long, Long> entry : selectedOptions.entrySet()) {
                QuestionInfo.QuestionItem item = new QuestionInfo.QuestionItem();
                itemList.add(item);
                item.setId(entry.getKey());
                List<QuestionInfo.QuestionOption> options = new ArrayList<QuestionInfo.QuestionOption>();
                item.setOptions(options);
                QuestionInfo.QuestionOption opt = new QuestionInfo.QuestionOption();
                opt.setId(entry.getValue());
                options.add(opt);
            }
        }
        ensureHandler();
        submitQuestion(questionnaire, categoryId, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments() must not be null; any of the three values is null if the caller left it
        // out.
        msgId = arguments.getString("msg_id");
        title = arguments.getString("title");
        categoryId = arguments.getString("category_id");
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops reloads into a view that is being torn down. Nulling the field lets
        // onActivityCreated register again later.
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
        contentObserver = null;
        // Open dialogs are dismissed so that they do not outlive the view.
        if (submitDialog != null) {
            if (submitDialog.isShowing()) {
                submitDialog.dismiss();
            }
            submitDialog = null;
        }
        if (tipDialog != null) {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
        // Kept so that loadQuestion can hide the submit button for joined questionnaires.
        rightButton = UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // Inflated with listView as parent but not attached, then added as a non-selectable header
        // before the adapter is set.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.example_header_view, listView, false);
        itemView = headerView.findViewById(R.id.item);
        titleView = (TextView) headerView.findViewById(R.id.title);
        scoreView = (TextView) headerView.findViewById(R.id.value);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(getAdapter());
    }
}
