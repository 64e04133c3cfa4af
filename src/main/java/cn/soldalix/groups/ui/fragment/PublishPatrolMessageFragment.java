/*
 * Shows the patrol checklist for one place and sends the patrol result back as a message. When the
 * activity is created it requests the place's patrol items. The reply, request id 11523, is
 * flattened into `items`: each non-empty group becomes a header row followed by its child rows,
 * and `PatrolItemAdapter` renders that list. In edit mode, tapping a child opens an item editor
 * for result 45082. The editor's status, remark message and class/member JSON are kept in
 * `messagesByPosition`, `classJsonByItem` and `memberJsonByItem` until `buildMessage` packs them
 * into the outgoing message. Outside edit mode, a tap opens the item's remark list instead.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PlaceReserveManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.DetailListResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("PublishPatrolMessageFragment")
public class PublishPatrolMessageFragment extends BaseContentFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Parsed with `Long.parseLong` in `buildMessage`, so it must hold a numeric string by the time
     * a message is built.
     */
    private String placeId;
    private String msgId;
    private ListView listView;

    /**
     * Decides whether the OK button is shown and whether tapping a child row opens the editor
     * (true) or the remark list (false).
     */
    private boolean isEdit;
    private boolean isPublish;  //发表时用的界面
    private Context context;

    private PatrolItemAdapter adapter;

    private View emptyView;
    private ProgressBar progressBar;

    /**
     * Keys are indexes into `items`, the list positions of child rows. `buildItems`, `onItemClick`
     * and `handleEditResult` all use the same index, and the non-null values become the children
     * of the outgoing message.
     */
    private final HashMap<Integer, Message> messagesByPosition = new HashMap<>();
    /**
     * Written on every row click, before the header check, and read back when the editor returns
     * its result.
     */
    private int selectedPosition;

    /**
     * Flattened rows with headers (`isParent` true) interleaved with their children. The adapter
     * holds this same list object, so changes to it only appear after `notifyDataSetChanged`.
     */
    private List<DetailListResp.DetailItem> items = new ArrayList<>();

    /**
     * Keyed by item id, the same key `onItemClick` uses to pass the JSON back into the editor on
     * the next tap.
     */
    private HashMap<Integer, String> classJsonByItem = new HashMap<>();
    private HashMap<Integer, String> memberJsonByItem = new HashMap<>();

    public static final Intent newIntent(Context context, String placeId, String msgId , String group_number, String group_id, String group_name, boolean isEdit) {
        Intent intent = NormalActivity.createIntent(context, PublishPatrolMessageFragment.class);
        intent.putExtra("placeId", placeId);
        intent.putExtra("group_number", group_number);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("IS_EDIT", isEdit);
        intent.putExtra("group_id", group_id);
        intent.putExtra("group_name", group_name);
        return intent;
    }

    /**
     * Flattens groups into `items`. A null or empty list only shows the empty view and leaves
     * `items` as it was. Groups with no children are skipped entirely, header included. For
     * example, groups A(2 children), B(0), C(1) give [A, a1, a2, C, c1], and a remark on c1 is
     * stored under key 4.
     */
    private void buildItems(List<DetailListResp.DetailGroup> groups) {
        if (groups == null || groups.size() < 1) {
            emptyView.setVisibility(View.VISIBLE);
            return ;
        }

        items.clear();
        for (DetailListResp.DetailGroup group : groups) {
            if (group.getChilds() != null && group.getChilds().size() > 0) {
                // Synthetic header row built from the group's own name and id; clicks on it are
                // ignored and it is left out of the details sent.
                DetailListResp.DetailItem  item = new DetailListResp.DetailItem();
                item.setItemName(group.getItemName());
                item.setItemId(group.getItemId());
                item.setParent(true);
                items.add(item);

                List<DetailListResp.DetailItem> itemList = group.getChilds();
                for (int i=0; i<itemList.size(); i++) {
                    DetailListResp.DetailItem item1 = itemList.get(i);
                    item1.setParent(false);
                    final Message m =  item1.getRemarkMessage();
                    if (m != null) {
                        final List<Message> messages = new ArrayList<>();
                        messages.add(m);
                        if (Utility.isNotEmpty(messages)) {
                            // Stores the item's remark message locally before the list is shown.
                            MessageManager.getInstance(getActivity()).saveMessages(messages, getCurrentUserId(), null, null, ClassTreeContract.MmUris.prUri,
                                    null, null, true, true, true, true, null);
                        }
                        // `items.size()` taken before the add is exactly the position `item1` is
                        // about to occupy.
                        messagesByPosition.put(items.size(), m);
                    }

                    items.add(item1);
                }
            }
        }
        if (items.size() > 0) {
            clearGridDeleteMode();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter and binds the click listener on the first call only; later calls just
     * refresh the rows. It relies on `listView` having been found in `onViewCreated`.
     */
    private void clearGridDeleteMode() {
        if (adapter == null) {
            adapter = new PatrolItemAdapter(context, items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 处理编辑返回的数据
     *
     * @param data 返回的数据
     */
    private void handleEditResult(Intent data) {
        String messageText = data.getStringExtra("text");
        if (!StringUtils.isEmpty(messageText)) {
            final Message message = Message.fromJsonString(messageText);
            if (message != null) {
                // Replaces any remark stored for the row that opened the editor.
                messagesByPosition.put(selectedPosition, message);
            }
        }
        String result = data.getStringExtra("status");
        if (!StringUtils.isEmpty(result)) {
            // Bounds check, since `items` may have been rebuilt while the editor was open.
            if (selectedPosition < items.size()) {
                items.get(selectedPosition).setResult(result);
            }
            adapter.notifyDataSetChanged();
        }
        String userJson = data.getStringExtra("class_json");
        String memberJson = data.getStringExtra("member_json");
        int position = data.getIntExtra("extra_position", -1);
        int itemId = data.getIntExtra("extra_item_id", -1);
        // A positive `extra_position` overrides the item id as the key. For example, position 3
        // with item id 17 stores under 3. The -1 defaults mark an absent extra, and then nothing
        // is stored.
        if (position > 0) {
            itemId = position;
        }
        if (-1 != itemId) {
            if (!StringUtils.isEmpty(userJson)) {
                classJsonByItem.put(itemId, userJson);
            }
            if (!StringUtils.isEmpty(memberJson)) {
                memberJsonByItem.put(itemId, memberJson);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_patrol_message;
    }

    @Override
    protected int getTitleRes() {
        return R.string.patrol;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }


    /**
     * Called once the server confirms the message: hides the progress dialog, shows a toast and
     * closes the screen.
     */
    @Override
    protected void onMessageDone(Message msg) {
        dismissProgress();

        Toast.makeText(getActivity(), getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
        finishCurrent();
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 11523) {
            super.onResponse(response);
            return;
        }

        progressBar.setVisibility(View.GONE);
        DetailListResp resp = (DetailListResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            buildItems(resp.getDetails());
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void sendMessageToServer() {
        if (isPublish) {
            super.sendMessageToServer();
        } else {
            String refId = pendingMessage.getRefId();
            if (StringUtils.isEmpty(refId)) {
                refId = MessageManager.randomId();
                pendingMessage.setRefId(refId);
            }
            MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(pendingMessage,
                    getCurrentUserId(), 1, this, ClassTreeContract.McUris.mcSUri);
        }
    }

    @Override
    protected Message buildMessage(boolean sendToGroup) {
        Message msg = super.buildMessage(sendToGroup);
        if (msg == null) {
            msg = new Message();
        }
        msg.setType("121601");
        msg.setGroupId(groupNumber);
        msg.setCategoryId(Long.parseLong(placeId));
        final List<Message> messages = new ArrayList<>();
        if (!messagesByPosition.isEmpty()) {
            for (Message m : messagesByPosition.values()) {
                if (m == null) {
                    continue;
                }
                messages.add(m);
            }
        }
        msg.setChildren(messages);

        final List<DetailListResp.DetailResult> details = new ArrayList<>();
        for (DetailListResp.DetailItem m : items) {
            if (m.isParent()) {
                continue;
            }
            final DetailListResp.DetailResult resp = new DetailListResp.DetailResult();
            resp.id = m.getId();
            resp.itemId = m.getItemId();
            resp.result = m.getResult();
            resp.placeId = placeId;

            details.add(resp);
        }

        msg.setMsgJson(GsonUtil.getGson().toJson(details));
        if (msgId != null) {
            msg.setId( Long.valueOf( msgId ));
        }
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        progressBar.setVisibility(View.VISIBLE);
        new PlaceReserveManager(getActivity().getApplicationContext()).getPatrolItems(getCurrentUserId(),
                placeId, msgId, new WeakRefResponseListener(this));
        clearGridDeleteMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 45082: {
                    handleEditResult(data);
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            placeId = bundle.getString("placeId");
            bundle.getString("place_name");
            groupNumber = bundle.getString("group_number");
            msgId = bundle.getString("msg_id");
            isEdit = bundle.getBoolean("IS_EDIT");
            isPublish = bundle.getBoolean("is_publish");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        final DetailListResp.DetailItem item = (DetailListResp.DetailItem) parent.getItemAtPosition(position);
        if (item == null) {
            return ;
        }
        if (item.isParent()) {
            return ;
        }

        if (isEdit) {
            String messageJson = null;
            final Message m = messagesByPosition.get(selectedPosition);
            if (m != null) {
                messageJson = m.toJsonString();
            }

            final int itemId = item.getId() == 0 ? item.getItemId() : item.getId();
            String userJson = classJsonByItem.get(itemId);
            String memberJson = memberJsonByItem.get(itemId);

            Intent intent = NormalActivity.createPatrolItemIntent(context, groupNumber, item.toJson(), messageJson);
            Message needMessage = item.getRemark();
            if (needMessage != null) {
                intent.putExtra("message_id", String.valueOf(needMessage.getId()));
            }
            if (!StringUtils.isEmpty(userJson)) {
                intent.putExtra("class_json", userJson);
            }
            if (!StringUtils.isEmpty(memberJson)) {
                intent.putExtra("member_json", memberJson);
            }

            startActivityForResult(intent, 45082);
        } else {
            SearchMessageFragment.SearchOptions param = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            param.setMessageType("121602");
            param.setMessageId(""+item.getItemId());
            param.setSubCategory(msgId);
            param.setTitle(getString(R.string.publish_project_text_hint));
            param.setCategory(5);
            startActivity(PatrolRemarkMessageListFragment.newIntent(getActivity(), param));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        UIAction.setTitleText(this, getString(R.string.patrol));
        if (isEdit) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        } else {
            view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
        }
        listView = (ListView)view.findViewById(R.id.listview);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        emptyView = view.findViewById(R.id.empty_view);
    }

    /**
     * Two row types: type 1 is a section header and type 0 is a patrol item (a null entry is
     * treated as type 0). `getViewTypeCount` returning 2 makes the `ListView` reuse `convertView`
     * only within the same type, which makes the tag casts in `getView` valid.
     */
    class PatrolItemAdapter extends BaseAdapter {

        private List<DetailListResp.DetailItem> items;

        private LayoutInflater inflater;

        private Context context;

        public PatrolItemAdapter(Context context, List<DetailListResp.DetailItem> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DetailListResp.DetailItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) == null ? 0 : items.get(position).isParent() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0: {
                    ItemViewHolder holder;
                    View view = convertView;
                    if (view == null) {
                        holder = new ItemViewHolder();
                        view = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder.keyView = (TextView) view.findViewById(R.id.key);
                        holder.valueView = (TextView) view.findViewById(R.id.value);
                        ImageView arrowView = (ImageView) view.findViewById(R.id.arrow);
                        view.setTag(holder);
                    } else {
                        holder = (ItemViewHolder) view.getTag();
                    }
                    DetailListResp.DetailItem item = getItem(position);
                    holder.keyView.setText(item.getItemName());
                    if ("2".equals(item.getResult())) {
                        holder.valueView.setText(getString(R.string.status_unnormal));
                        holder.valueView.setTextColor(context.getResources().getColor(
                                android.R.color.holo_red_light));
                    } else {
                        holder.valueView.setText(getString(R.string.status_normal));
                        holder.valueView.setTextColor(context.getResources().getColor(
                                R.color.first_text_color));
                    }

                    return view;
                }
                case 1: {
                    TextView titleView;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        titleView = (TextView) convertView.findViewById(R.id.section_title);

                        // For header rows the `TextView` itself is the tag, so no holder class is
                        // needed.
                        convertView.setTag(titleView);
                    } else {
                        titleView = (TextView) convertView.getTag();
                    }
                    titleView.setText(items.get(position).getItemName());
                    break;
                }
            }
            // Header rows reach here after `convertView` was inflated or reused above, so it is
            // never null.
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        class ItemViewHolder {
            TextView keyView;
            TextView valueView;
        }
    }

}
