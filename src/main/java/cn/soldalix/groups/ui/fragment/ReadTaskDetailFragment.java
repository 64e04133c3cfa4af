/*
 * Shows a reading task's progress header above the inherited SearchMessageFragment list, and lets
 * members submit the page they have reached. The task comes from the "text" JSON argument, and the
 * screen finishes if it is missing, unparsable or has no book. Cached CompletionData is shown
 * first, then loadReadTaskList asks for fresh progress, which response 7938 applies to the header.
 * Submitting a page sends a "1090" message with extension type "process". Its response 7937
 * reloads progress and the list and may open the finish screen. After the first list response
 * 1024, each onResume clears the stored content and reloads both.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BookManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.CompletionData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CircleProgressBar;

import java.util.ArrayList;

/**
 * 阅读任务详细
 */
@FragmentName("ReadTaskDetailFragment")
public class ReadTaskDetailFragment extends SearchMessageFragment
        implements MGSwipeRefreshListView.RefreshListener, View.OnClickListener {

    /**
     * Progress header. It stays hidden until showTaskProgress runs and is hidden again when a
     * progress request fails.
     */
    private View headerView;
    private CircleProgressBar progressBar;
    private TextView progressText;
    private TextView progressTip;
    private TextView resultText;
    private EditText inputEdit;
    private View resultView;

    private View inputView;
    private View praxisView;
    private View sectionView;

    /**
     * JSON of the book task, parsed in onActivityCreated.
     */
    private String textContent;
    /**
     * Id of the task message. It is used as the parent of submitted pages and as part of the
     * progress cache key.
     */
    private String messageId;
    /**
     * The current user's latest user type. Only "3" and "4" get the page input and practice
     * controls.
     */
    private String userRole;
    private BookManager taskService;
    private BookData.Book taskInfo;
    /**
     * Stays true until the first 1024 response, so the first onResume does not repeat the load
     * that onActivityCreated already started.
     */
    private boolean initialLoad = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        textContent = bundle.getString("text");
        messageId = bundle.getString("msg_id");
    }

    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> list, View empty) {
        // The empty view is always hidden. Whether the list is empty shows through the section
        // header in onLoadFinished instead.
        if (empty != null) {
            empty.setVisibility(View.GONE);
        }
    }

    /**
     * Overrides the base hook with no action. Loading is driven by getMessageLogic and refresh.
     */
    @Override
    protected void onLoadData() {

    }

    private void showTaskProgress(CompletionData progress) {
        headerView.setVisibility(View.VISIBLE);
        // A null rate counts as 0. The bar gets the truncated int but the text keeps the float, so
        // a rate of 42.5 shows bar 42 and text "42.5%".
        Float cr = progress.getCompletionRate() == null ? 0 : progress.getCompletionRate();
        progressBar.setProgress((int) cr.floatValue());
        progressText.setText(cr + "%");
        progressTip.setText(progress.getCompletionRateText());
        resultText.setText(progress.getProcessText());

        // For user types 3 and 4, ENABLED shows practice only and DISABLED shows input only, while
        // any other value hides both. A null completion flag counts as DISABLED.
        if ("3".equals(userRole) || "4".equals(userRole)) {
            Integer isCompletion = progress.getIsCompletion() == null ? Constants.ToggleFlag.DISABLED : progress.getIsCompletion();
            if (Constants.ToggleFlag.ENABLED.intValue() == isCompletion) {
                praxisView.setVisibility(View.VISIBLE);
                inputView.setVisibility(View.GONE);
            } else {
                if (Constants.ToggleFlag.DISABLED.intValue() == isCompletion) {
                    inputView.setVisibility(View.VISIBLE);
                } else {
                    inputView.setVisibility(View.GONE);
                }
                praxisView.setVisibility(View.GONE);
            }
        } else {
            inputView.setVisibility(View.GONE);
            praxisView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initHeaderView() {
        // The header views must exist before showTaskProgress or the response handlers use them.
        unregisterReceivers();
    }

    /**
     * Inflates the progress header and the section title, and adds both as non-selectable list
     * headers that start hidden.
     */
    private void unregisterReceivers() {
        ListView lv = refreshListView.getRefreshableView();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View header = inflater.inflate(R.layout.read_task_header, lv, false);
        headerView = header.findViewById(R.id.item_view);
        progressBar = (CircleProgressBar) headerView.findViewById(R.id.progress);
        progressText = (TextView) headerView.findViewById(R.id.progress_text);

        progressTip = (TextView) headerView.findViewById(R.id.progress_tip);
        resultText = (TextView) headerView.findViewById(R.id.result_text);
        resultView = headerView.findViewById(R.id.result_view);
        resultView.setOnClickListener(this);

        inputView = headerView.findViewById(R.id.input_view);
        inputEdit = (EditText) headerView.findViewById(R.id.text);

        headerView.findViewById(R.id.update_read_task).setOnClickListener(this);
        headerView.findViewById(R.id.read_start_praxis).setOnClickListener(this);
        praxisView = headerView.findViewById(R.id.praxis_view);

        headerView.setVisibility(View.GONE);
        lv.addHeaderView(header, null, false);

        sectionView = inflater.inflate(R.layout.list_section_item, lv, false);
        sectionView.setVisibility(View.GONE);
        TextView tv = (TextView) sectionView.findViewById(R.id.section_title);
        tv.setText(R.string.book_task_process);
        lv.addHeaderView(sectionView, null, false);
    }

    private BookManager mapSearchType() {
        // Creates one BookManager on first use and reuses it for every progress load.
        if (taskService == null) {
            taskService = new BookManager(getActivity().getApplicationContext());
        }
        return taskService;
    }

    private void getMessageLogic() {
        ensureHandler();
        BookManager helper = mapSearchType();
        helper.loadReadTaskList(getCurrentUserId(), messageId, "task", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user type is read before the argument checks, so showTaskProgress can use it from
        // the cached data.
        userRole = ContentQueries.GroupMember.getLatestUserType(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        // Any failure here finishes the screen. Past these checks taskInfo is non-null, which the
        // page submission in onClick relies on.
        if (StringUtils.isEmpty(textContent)) {
            finishCurrent();
            return;
        }
        BookData data = BookData.parseJson(textContent);
        if (data == null) {
            finishCurrent();
            return;
        }

        taskInfo = data.getBook();
        if (taskInfo == null) {
            finishCurrent();
            return;
        }
        String userId = getCurrentUserId();
        String key = BookManager.bookFileName(userId, messageId, "task");
        // A cached progress with code 1 is shown before the network request, which is sent in
        // either case.
        CompletionData r = Utility.readCacheFile(getActivity(), userId, key, CompletionData.class);
        if (r != null && r.getCode() == 1) {
            showTaskProgress(r);
        }
        getMessageLogic();
        UIAction.setSubTitleText(this, "");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        switch (scrollState) {
            // Starting a touch scroll takes focus away from the page input.
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (inputEdit != null) {
                    inputEdit.clearFocus();
                }
                break;
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A failed progress load hides the header and shows the response's message.
            case 7938:
                CompletionData r = (CompletionData) response.getData();
                if (r != null && r.getCode() == 1) {
                    showTaskProgress(r);
                } else {
                    headerView.setVisibility(View.GONE);
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            // After the base class has handled the list response, initialLoad becomes false so
            // later resumes trigger reloads.
            case 1024:
                super.onRequestResponse(response);
                initialLoad = false;
                break;
            // Dismisses the dialog opened on submit. On success it hides the keyboard, reloads
            // progress, clears the input and refreshes the list, then opens the finish screen when
            // the flag equals ENABLED.
            case 7937:
                hideProgressDialog();
                MessageResp r2 = (MessageResp) response.getData();
                if (r2 != null && r2.getCode() == 1) {
                    KeyboardUtils.hideSoftInput(getActivity(), inputEdit.getWindowToken());
                    getMessageLogic();
                    inputEdit.setText("");
                    refresh();
                    if (r2.getIsCompletion() != null && Constants.ToggleFlag.ENABLED.equals(r2.getIsCompletion())
                            && taskInfo != null) {
                        startActivity(NormalActivity.getReadTaskFinishIntent(getActivity(), String.valueOf(taskInfo.getId()),
                                taskInfo.getBookName(), messageId, groupNumber));
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.update_read_task:
                String pageCount = inputEdit.getText().toString().trim();
                if (StringUtils.isEmpty(pageCount)) {
                    showShortToast(R.string.book_page_count_empty_tip);
                    return;
                }
                // Text that is not an integer is rejected with the page count tip. Any value up to
                // the book's page count is accepted.
                int page;
                try {
                    page = Integer.parseInt(pageCount);
                } catch (NumberFormatException e) {
                    showShortToast(R.string.book_page_count_tip);
                    return;
                }
                // Only the upper bound is checked. For example, with 300 pages, 300 is sent and
                // 301 shows the tip.
                if (page > taskInfo.getPageCount()) {
                    showShortToast(R.string.book_page_count_tip);
                } else {
                    // The page number goes in the extension, under parent messageId, with type
                    // "1090" and extension type "process".
                    Message msg = new Message();
                    msg.setParentId(Long.parseLong(messageId));
                    msg.setRefId(MessageManager.randomId());
                    Utility.fillSenderInfo(msg);
                    Utility.fillUserInfo(getActivity(), msg, groupNumber, getCurrentUserId());
                    msg.setExtension(String.valueOf(page));
                    msg.setStatus("1");
                    msg.setType("1090");
                    msg.setExtensionType("process");
                    ensureHandler();
                    // The dialog cannot be cancelled and stays until the 7937 response arrives.
                    showProgressDialog(R.string.submitting_data, false);
                    MessageWrapper messageWrapper = new MessageWrapper();
                    messageWrapper.setMessage(msg);
                    BookManager messageManager = new BookManager(getActivity().getApplicationContext());
                    messageManager.updateReadTask(messageWrapper, getCurrentUserId(), new WeakRefResponseListener(this));
                }

                break;
            case R.id.read_start_praxis:
                if (taskInfo == null) {
                    return;
                }
                startActivity(NormalActivity.getStartPraxisIntent(getActivity(), groupNumber, messageId,
                        "1089", messageId, String.valueOf(taskInfo.getId()), taskInfo.getBookName()));
                break;
            case R.id.result_view:
                startActivity(NormalActivity.getReadTaskResultIntent(getActivity(), messageId, groupNumber));
                break;
            default:
                super.onClick(v);
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialLoad) {
            // On returning after the first load, deletes every row at getContentUri, then
            // refreshes the list and progress.
            getActivity().getContentResolver().delete(getContentUri(), null, null);
            refresh();
            getMessageLogic();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //设置返回按钮
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.read_task_title);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<MessageDetail> list = (ArrayList<MessageDetail>) data;
        // A non-empty result shows the section title and goes to the base class. An empty or null
        // result only hides the title and skips the base call.
        if (list != null && !list.isEmpty()) {
            if (sectionView != null) {
                sectionView.setVisibility(View.VISIBLE);
            }
            super.onLoadFinished(loader, data);
        } else if (sectionView != null) {
            sectionView.setVisibility(View.GONE);
        }
    }
}
