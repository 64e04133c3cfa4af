/*
 * Lets the user pick one prize from a grid and enter a count, then builds a prize-exchange message
 * addressed to one member. The launch extras give that member's id and name. Once the activity is
 * created, the group id is looked up from the group number and the prize list is requested. The
 * response fills the grid and shows the member's remaining score. Tapping a prize stores it and
 * redraws the grid so only that item shows its mark. buildMessage shows a toast and returns null
 * when the count or the prize is missing; otherwise it packs both into the message JSON.
 */
package cn.soldalix.architecture.prize;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PrizeResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.PrizeManager;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.SpacingItemDecoration;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择奖品
 */
@FragmentName("PrizeSelectFragment")
public class PrizeSelectFragment extends BaseContentFragment implements BaseQuickAdapter.OnItemClickListener {

    /**
     * The member the prize is for, read from the launch extras; it goes into the prize request,
     * the message JSON and the recipient entry.
     */
    private String userId;
    private String userName;

    private TextView userInfoView;
    private EditText countEdit;
    private RecyclerView recyclerView;

    /**
     * The two user keys keep their spelling as written because onCreate reads back exactly these
     * strings.
     */
    public static Intent createIntent(Context context, String groupNumber, String userId, String userName, String groupName) {
        Intent intent = NormalActivity.newIntent(context, PrizeSelectFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("messaeg_from_user_id", userId);
        intent.putExtra("messaeg_from_user_name", userName);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    @Override
    protected int getTitleRes() {
        return R.string.prize_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.prize_select_fragment;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        userId = bundle.getString("messaeg_from_user_id");
        userName = bundle.getString("messaeg_from_user_name");
        // Fixed message type, passed as it stands and written onto each message that buildMessage
        // creates.
        messageType = "1141";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userInfoView = ((TextView) view.findViewById(R.id.user_info));

        View v = view.findViewById(R.id.exchange_count_item);
        ((TextView) v.findViewById(R.id.key)).setText(R.string.exchange_count);
        countEdit = ((EditText) v.findViewById(R.id.value));
        // Only number input, starting at "1"; setSelection(1) must come after setText, because the
        // index must lie within the text already set.
        countEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        countEdit.setText("1");
        countEdit.setSelection(1);//设置传入的先后顺序要注意啊

        recyclerView = ((RecyclerView) view.findViewById(R.id.rv));
        // Three prizes per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        prizeAdapter = new PrizeSelectAdapter();
        recyclerView.setAdapter(prizeAdapter);
        prizeAdapter.setOnItemClickListener(this);

        // 10 dp of spacing, converted to pixels for the item decoration.
        recyclerView.addItemDecoration(new SpacingItemDecoration(KeyboardUtils.dip2px(getActivity(), 10.0F), 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // The group id is looked up from the group number for the current user, because the prize
        // request takes both.
        String groupId = ContentQueries.GroupInfo2.getPIdByNumberInUser(getActivity(), GUris.gUri, groupNumber, getCurrentUserId());
        PrizeManager manager = new PrizeManager(getAppContext());
        manager.requestPrizeList(groupId, groupNumber, userId, new WeakRefResponseListener(this));
    }

    @Override
    protected void onRequestResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            // The prize list response arrives under this request id; responses with any other id
            // go to the superclass.
            case 24577:
                PrizeResp2 data = (PrizeResp2) response.getData();
                // Code 1 counts as success; a missing body or any other code shows the response
                // message instead. An empty prize list leaves the grid as it was.
                if (data != null && data.getCode() == 1) {
                    List<PrizeResp2.Prize> prizes = data.prizes;
                    if (Utility.isNotEmpty(prizes)) {
                        prizeAdapter.setNewData(prizes);
                    }

                    PrizeResp2.UserScore userScore = data.userScore;
                    if (userScore != null) {
                        // The score line combines the member name from the extras with the
                        // remaining score from the response.
                        userInfoView.setText(getString(R.string.user_overplus_score, userName, userScore.remainScore));
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onRequestResponse(response);
        }
    }

    @Override
    protected Message buildMessage(boolean stunum) {
        // The count is the raw field text; an empty field or exactly "0" is refused before the
        // prize is checked.
        String count = countEdit.getText().toString();
        if (StringUtils.isEmpty(count) || count.equals("0")) {
            showShortToast(R.string.select_count_empty_hint);
            return null;
        }
        if (selectedPrize == null) {
            showShortToast(R.string.select_prize_empty_hint);
            return null;
        }
        Message message = createMessage();
        message.setType(messageType);
        ActivityData activityData = new ActivityData();
        activityData.setCount(count);
        // The group number, not the looked-up group id, goes into the group id field of the
        // message data.
        activityData.setGroupId(groupNumber);
        activityData.setPrizeId(selectedPrize.id);
        activityData.setUserId(userId);
        message.setMsgJson(activityData.toJson());
        // One recipient of type "to", the chosen member, whose id string is parsed to a Long.
        ArrayList<PraiseInfo> toUsers = new ArrayList<>(1);
        PraiseInfo praiseInfo = new PraiseInfo();
        praiseInfo.setType("to");
        praiseInfo.setUserId(Long.valueOf(userId));
        praiseInfo.setName(userName);
        toUsers.add(praiseInfo);
        message.setToUsers(toUsers);
        return message;
    }

    private PrizeSelectAdapter prizeAdapter;
    private PrizeResp2.Prize selectedPrize;


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Stores the tapped prize; notifyDataSetChanged rebinds every row so the mark leaves the
        // previous choice.
        selectedPrize = ((PrizeResp2.Prize) adapter.getItem(position));
        prizeAdapter.notifyDataSetChanged();
    }

    public class PrizeSelectAdapter extends SimpleAdapter<PrizeResp2.Prize> {
        public PrizeSelectAdapter() {
            super(R.layout.item_prize);
        }

        @Override
        protected void convert(BaseRVHolderWrapper wrapper, PrizeResp2.Prize prize) {
            super.convert(wrapper, prize);
            ImageView imageView = ((ImageView) wrapper.getView(R.id.cover));
            ImageLoader.loadImage(getActivity(), imageView, prize.logo);
            // Two lines of text: the prize name, then its points and count through the format
            // string.
            StringBuilder builder = new StringBuilder(prize.name).append("\n")
                    .append(getString(R.string.prize_des_fmt, prize.integral, prize.count));//积分与数量
            wrapper.setText(R.id.title, builder);
            // Compared by identity: only the exact object stored by onItemClick shows the mark, so
            // objects from a new response all show unmarked.
            wrapper.setVisible(R.id.select, selectedPrize == prize);
        }
    }
}
