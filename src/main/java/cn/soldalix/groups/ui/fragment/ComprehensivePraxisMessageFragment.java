/*
 * Shows a chapter's praxis messages as a paged list and, when messageType is "1047", lets the user
 * pick cards and return the picks to the caller. Each tap on a card parses its content as a
 * PraxisListResp and toggles the card's question ids in selectedIds and its message id in
 * praxisCounts. The adapter highlights cards by message id, and the right title button shows how
 * many cards are picked. Refresh and load-more both send the category query with request id 4370,
 * whose response is handled here; responses with any other id go to the base class. While question
 * ids are selected, back and the left title button open a cancel-edit dialog instead of leaving.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.ResourceCardAdapter;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@FragmentName("ComprehensivePraxisMessageFragment")
public class ComprehensivePraxisMessageFragment extends ResourceLibMessageFragment implements
        View.OnClickListener, Selectable {
    /**
     * Sent as the group id of the category query; for group type "23" it falls back to groupNumber
     * when the arguments give none.
     */
    private String courseNumber;
    private String chapterId2;
    private String chapterName2;
    /**
     * Question ids gathered from the content of picked cards; when non-empty, leaving asks for
     * confirmation and the right button can return a result.
     */
    private ArrayList<String> selectedIds;
    /**
     * Message ids of picked cards; the adapter marks cards by these ids, and the button count is
     * the size of this list.
     */
    private ArrayList<String> praxisCounts;
    private Button selectCountButton;
    private String resourceKey;
    /**
     * Cancel-edit dialog from back or the left button; onDestroyView dismisses it and drops the
     * reference.
     */
    private MessageDialog loadingDialog6;
    /**
     * Page index reported by the last 4370 response; load-more sends it back, while refresh sends
     * null.
     */
    private Integer pageIndex;
    private Integer totalPages;

    /**
     * Writes the pick count into the right title button, for example 3 picked cards gives the
     * formatted title with 3; a null or empty list restores the plain title.
     */
    private void submitResource() {
        if (null != praxisCounts && !praxisCounts.isEmpty()) {
            selectCountButton.setText(getString(R.string.select_count_title_fmt, praxisCounts.size()));
        } else {
            selectCountButton.setText(R.string.select_count_title);
        }
    }

    /**
     * Toggles one card: its question ids are flipped in selectedIds, then its message id is
     * flipped in praxisCounts, and the adapter and button are refreshed. Tapping a card with
     * questions 5 and 6 adds "5" and "6"; tapping it again removes both.
     */
    private void showMoreMenu(final MessageDetail message) {
        if (null == selectedIds) {
            selectedIds = new ArrayList<>();
        }

        if (null == praxisCounts) {
            praxisCounts = new ArrayList<>();
        }

        String content = message.getContent();
        PraxisListResp praxisListResp = GsonUtil.getGson().fromJson(content, PraxisListResp.class);
        if (null != praxisListResp && null != praxisListResp.getQuestions() && !praxisListResp.getQuestions().isEmpty()) {
            for (Iterator iter = praxisListResp.getQuestions().iterator(); iter.hasNext(); ) {
                Question question = (Question) iter.next();
                // A null question ends the method here, so ids toggled before it stay toggled and
                // the message id, adapter and button are left as they were.
                if (null == question) {
                    return;
                }
                String questionId = String.valueOf(question.getId());
                // A question id already in the list is removed rather than added a second time, so
                // the list holds no duplicates from toggling.
                if (selectedIds.contains(questionId)) {
                    selectedIds.remove(questionId);
                } else {
                    selectedIds.add(questionId);
                }
            }
        }

        String msgId = String.valueOf(message.getMsgId());
        if (praxisCounts.contains(msgId)) {
            praxisCounts.remove(msgId);
        } else {
            praxisCounts.add(msgId);
        }

        ResourceCardAdapter adapter = getAdapter();
        adapter.setSelectedIds(praxisCounts);
        adapter.notifyDataSetChanged();
        submitResource();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.course_resource_lib_message;
    }

    @Override
    protected boolean needsClassInfo() {
        return false;
    }

    @Override
    protected void refreshList() {
        // A null page index asks for the first page.
        requestPraxisList((Integer) null);
    }

    @Override
    protected void loadMore() {
        requestPraxisList(pageIndex);
    }


    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, so the screen stays open while the dialog asks
        // whether to drop the picks.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            loadingDialog6 = UIAction.createCancelEditDialogFor(getActivity(), this);
            loadingDialog6.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView list) {
        loadMore();
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView list) {
        refreshList();
    }

    /**
     * Request id 4370 is the one onResponse handles here. The category id comes from
     * Long.parseLong, which throws NumberFormatException when chapterId2 is null or not numeric.
     */
    protected void requestPraxisList(Integer pageIndex) {
        Message message = new Message();
        message.setType(messageType);
        message.setTitle(chapterName2);
        message.setCategoryId(Long.valueOf(Long.parseLong(chapterId2)));
        // 课程ID
        message.setGroupId(courseNumber);
        message.setExtension("category");
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).queryCategoryMessages(4370,
                message, getCurrentUserId(), 0, pageIndex, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        if (request.getRequestId() != 4370) {
            super.onResponse(response);
            return;
        } else {
            MessageResp data = (MessageResp) response.getData();
            // A missing body or a code other than 1 shows the server message and leaves the list
            // unchanged.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            ResourceCardAdapter adapter = getAdapter();
            listView.resetLoadMore();
            List<MessageDetail> list = convertMessages(data.getMessages());

            // An empty page stops paging; during a refresh the adapter also gets the empty list so
            // old rows disappear.
            if (null == list || list.isEmpty()) {
                listView.setCanLoadMore(false);
                listView.setNoMore(null);
                if (refreshing) {
                    adapter.setData(list);
                    adapter.notifyDataSetChanged();
                }
                return;
            }


            if (null == items) {
                items = new ArrayList<>();
            }

            // A refresh throws away the accumulated rows and clears the flag, so later pages
            // append.
            if (refreshing) {
                items.clear();
                items = new ArrayList<>();
                refreshing = false;
            }

            items.addAll(list);
            // Paging stays on only when at least 20 rows have accumulated. A first page of 12 rows
            // turns it off; pages of 20 and then 5 give 25 rows, so it stays on.
            if (null == items || items.isEmpty() || items.size() < 20 || request.getRequestId() == 7427) {
                listView.setCanLoadMore(false);
                listView.setNoMore(null);
            } else {
                listView.setCanLoadMore(true);
            }
            // A missing page index is stored as 0.
            pageIndex = null != data.getPageIndex() ? data.getPageIndex() : 0;
            totalPages = data.getTotalPages();

            // This check runs last and can only narrow the size-based decision above. A null
            // totalPages, or one equal to DISABLED, stops load-more.
            if (null != totalPages && totalPages.equals(Constants.ToggleFlag.DISABLED)
                    || null == totalPages) {
                listView.setCanLoadMore(false);
                listView.setNoMore(null);
            } else if (items.size() >= 20 && request.getRequestId() != 7427) {
                listView.setCanLoadMore(true);
            }

            // Type "1047" puts the adapter into selection mode: the user role key is passed,
            // action buttons and status are hidden, and the count button is shown.
            if ("1047".equals(messageType)) {
                if (null != selectCountButton) {
                    selectCountButton.setVisibility(View.VISIBLE);
                }
                adapter.setUserRole(resourceKey);
                adapter.setShowActionButton(false);
                adapter.setShowStatus(false);
                adapter.setSelectMode(true);
            }

            adapter.setData(items);

            // Picks passed in by the caller are reapplied after every page, so preselected cards
            // stay marked as rows are added.
            if (praxisCounts != null) {
                adapter.setSelectedIds(praxisCounts);
                submitResource();
            }
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onActionItem(View view) {
        // The adapter tags the action view with its MessageDetail; an untagged view does nothing.
        MessageDetail msg = (MessageDetail) view.getTag();
        if (msg == null) {
            return;
        }
        // Opens the praxis screen for this card's content, asking it to show the error count.
        Intent intent = NormalActivity.createPraxisIntent(getActivity(),
                msg.getContent());
        intent.putExtra("show_error_count", true);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        String userId = getCurrentUserId();
        // With no group number the role key is "1"; otherwise it is the current user's latest
        // member type in that group.
        if (StringUtils.isEmpty(this.groupNumber)) {
            this.resourceKey = "1";
        } else {
            resourceKey = ContentQueries.GroupMember.getLatestUserType(getActivity(), this.groupNumber,
                    userId, userId);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Same rule as onBackPressed: picked question ids need confirmation before leaving.
        if (id == R.id.title_left_img_btn) {
            if (selectedIds != null && !selectedIds.isEmpty()) {
                loadingDialog6 = UIAction.createCancelEditDialogFor(getActivity(), this);
                loadingDialog6.show();
                return;
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.title_right_btn) {
            // Nothing is returned while no question ids are picked.
            if (null == selectedIds || selectedIds.isEmpty()) {
                return;
            }
            Intent intent = new Intent();
            // Both lists go back to the caller; praxisCounts uses the same key it was read from in
            // onCreate, so a later opening can restore it.
            intent.putExtra("selected_ids_out", selectedIds);
            intent.putExtra("praxis_count_from_comprehensive", praxisCounts);
            setResultAndFinish(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments.containsKey("course_number")) {
            this.courseNumber = arguments.getString("course_number");
        }

        this.chapterName2 = arguments.getString("chapter_name");

        if (arguments.containsKey("group_number")) {
            this.groupNumber = arguments.getString("group_number");
        }

        // Picks from the caller seed the toggling in showMoreMenu and the marks applied in
        // onResponse.
        if (arguments.containsKey("selected_ids_in")) {
            selectedIds = arguments.getStringArrayList("selected_ids_in");
        }

        if (arguments.containsKey("praxis_count_from_comprehensive")) {
            praxisCounts = arguments.getStringArrayList("praxis_count_from_comprehensive");
        }

        this.chapterId2 = arguments.getString("chapter_id");
        this.chapterName2 = arguments.getString("chapter_name");
        // For group type "23" the group itself serves as the course when no course number was
        // passed.
        if ("23".equals(this.groupType)) {
            if (StringUtils.isEmpty(this.courseNumber)) {
                this.courseNumber = groupNumber;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps a visible dialog from outliving the view it was shown over.
        if (null != loadingDialog6) {
            if (loadingDialog6.isShowing()) {
                loadingDialog6.dismiss();
            }
            loadingDialog6 = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows give a negative offset and are ignored.
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            int off = position - lv.getHeaderViewsCount();
            if (off < 0) {
                return;
            }
        }

        final MessageDetail msg = (MessageDetail) parent.getItemAtPosition(position);
        if (msg == null) {
            return;
        }

        // Only selection mode reacts to a tap; other types do nothing here.
        if ("1047".equals(messageType)) {
            showMoreMenu(msg);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.praxis_tab_title);
        // The button is kept so submitResource and onResponse can update its text and visibility.
        selectCountButton = UIAction.setRightTitleButton(view, R.string.select_count_title, this);

        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(chapterName2));

        View resourceType = view.findViewById(R.id.resource_type_select);
        // Type filtering is disabled (needsClassInfo), so its selector is hidden.
        resourceType.setVisibility(View.GONE);
    }

}
