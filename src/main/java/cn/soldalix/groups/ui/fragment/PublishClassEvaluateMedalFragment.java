/*
 * Lets the user pick up to three medals from a category tree and publish them as a class
 * evaluation message to the members passed in the fragment arguments. onCreate copies the group
 * number, message fields and member list from the arguments. onActivityCreated then loads the
 * medals, from a cache file if one has a category and otherwise from the server; both paths end in
 * updateMemberGrid. The grid adapter toggles each medal node's checked flag and keeps the
 * fragment-wide selectedCount in step with it. The right title button turns the checked nodes into
 * a Message and submits it, and handleResponse broadcasts a refresh and closes the screen once the
 * reply succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.CategoryTreeResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级圈 发布勋章
 */

@FragmentName("PublishClassEvaluateMedal")
public class PublishClassEvaluateMedalFragment extends BaseFragment implements View.OnClickListener {
    // 最多可选勋章数
    private static final int MAX_COUNT = 3;

    // 群号
    protected String groupNumber;

    /**
     * Medal nodes shown in the grid, assigned from the cache or from a server reply. Their checked
     * flags are the only record of the selection, and finishActivity reads them from here.
     */
    private List<CategoryTreeResp.CategoryNode> medals;

    // 班级成员
    protected List<GroupRelationInfo> relationInfos;
    private MemberGridExtGridView gridView;
    private Context activity;
    private View emptyView;
    /**
     * Number of medals currently checked, changed only by the adapter's click listener and
     * compared against MAX_COUNT before a new medal can be checked.
     */
    private int selectedCount = 0;
    private String messageType;
    private String status;
    /**
     * finishActivity passes this to Long.valueOf, so a missing or non-numeric msg_id argument
     * throws NumberFormatException at submit time.
     */
    private String msgId;
    private String contentText;
    /**
     * Rebuilt on every finishActivity call and cleared first, so repeated taps do not pile up
     * duplicate ids.
     */
    private List<String> memberIds = new ArrayList();

    /**
     * Holds the views of one grid cell and is stored as the cell's tag, so a recycled cell skips
     * the findViewById lookups.
     */
    class ViewHolder {
        TextView nameText;
        ImageView icon;
        ImageView checkBox;
        View background;
    }

    /**
     * Binds the medal list to grid cells and writes selection changes straight into the shared
     * node objects, so finishActivity sees them without any copying.
     */
    public class EvaluateMedalAdapter extends MemberGridAdapter {

        private List<CategoryTreeResp.CategoryNode> medals;

        public EvaluateMedalAdapter(List<CategoryTreeResp.CategoryNode> medals) {
            this.medals = medals;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position) {
            View view = convertView;
            final ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_evalucate, parent, false);
                holder = new ViewHolder();
                holder.background = view.findViewById(R.id.bg);
                holder.nameText = (TextView) view.findViewById(R.id.name);
                holder.checkBox = (ImageView) view.findViewById(R.id.checkbox);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final CategoryTreeResp.CategoryNode node = medals.get(position);
            holder.nameText.setText(node.getName() + node.getValue());
            ImageLoaderUtils.displayEvaluationImage(holder.icon, node.getLogo());
            if (!StringUtils.isEmpty(node.getValue()) && node.getValue().contains("+")) {
                holder.background.setBackgroundResource(R.drawable.bg_radius);
            } else {
                holder.background.setBackgroundResource(R.drawable.bg_red_radius);
            }
            if (node.isChecked()) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            // A new listener is set on each bind so that it captures this cell's current holder
            // and node. A recycled cell would otherwise toggle the medal it showed before.
            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (node.isChecked()) {
                        holder.checkBox.setVisibility(View.GONE);
                        medals.get(position).setChecked(false);
                        selectedCount--;
                    } else {
                        // Only checking a medal is limited, never unchecking one. With three
                        // checked, tapping a fourth shows the tip formatted with 3 and leaves that
                        // node unchecked.
                        if (selectedCount >= MAX_COUNT) {
                            showShortToast(String.format(getString(R.string.publish_evaluate_max_count_tip), MAX_COUNT));
                            return;
                        }
                        holder.checkBox.setVisibility(View.VISIBLE);
                        medals.get(position).setChecked(true);
                        selectedCount++;
                    }
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            // A null list gives an empty grid rather than a crash.
            return medals != null ? medals.size() : 0;
        }

        @Override
        public CategoryTreeResp.CategoryNode getItem(int position) {
            return medals.get(position);
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.publish_class_medal, null);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies are dispatched by request id, and any id not handled here goes to the base
        // class.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1027:
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                // A missing body or any code other than 1 shows the response message and keeps the
                // screen open, so the user can submit again.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // On success local broadcasts are sent and this screen closes.
                Intent intent = new Intent();
                intent.setAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                intent = new Intent();
                intent.setAction("cn.soldalix.classtree.action.CLOSE_SELECT_MEMBERS_FRAGMENT");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                finishCurrent();
                break;
            case 1317:
                CategoryTreeResp data = (CategoryTreeResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    // The grid is still updated on failure. With no medals loaded this shows the
                    // empty view, whose click calls popFragment again as a retry.
                    updateMemberGrid();
                    return;
                }
                // A reply without a category leaves the current medals unchanged.
                if (data.getCategory() != null) {
                    medals = data.getCategory().getChilds();
                }

                updateMemberGrid();
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Loading starts here rather than in onCreate because popFragment needs getActivity().
        // onViewCreated has already run at this point, so emptyView and gridView are set before
        // updateMemberGrid can touch them.
        popFragment();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The left button closes without publishing, the right button publishes, and the empty
        // view reloads the medals.
        if (R.id.title_left_img_btn == id) {
            finishCurrent();
        } else if (R.id.title_right_img_btn == id) {
            finishActivity();
        } else if (R.id.empty_view == id) {
            popFragment();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must not be null. group_id and group_name are read, but their values are
        // not kept.
        Bundle data = getArguments();
        if (data.containsKey("group_id")) {
            data.getString("group_id");
        }
        if (data.containsKey("group_number")) {
            groupNumber = data.getString("group_number");
        }
        if (data.containsKey("group_name")) {
            data.getString("group_name");
        }
        if (data.containsKey("message_type")){
            messageType = data.getString("message_type");
        }
        // These three are read without a containsKey check, so absent keys leave null.
        msgId = data.getString("msg_id");
        contentText = data.getString("content_text");
        status = data.getString("status");
        if (data.containsKey("json_string")) {
            // A JSON array of members that becomes the message recipients. A missing or empty
            // string leaves relationInfos null, and the message is then sent with no recipients.
            String relationsString = data.getString("json_string");
            if (!StringUtils.isEmpty(relationsString)) {
                relationInfos = Utility.parseArrayList(relationsString, GroupRelationInfo.class);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached for the adapter, which inflates cells through it.
        activity = getActivity();
        UIAction.setTitleRes(this, R.string.publish_evaluate_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        gridView = (MemberGridExtGridView) view.findViewById(R.id.grid_view);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(this);

    }

    protected void popFragment() {
        final String id = getCurrentUserId();
        // The cache file name is keyed on the user, the group number and "1107", and the same
        // "1107" goes to the server request. The cache and the network therefore describe the same
        // tree.
        String url = CategoryRequestManager.buildFileName(id, groupNumber, null, "1107", null, null, null, null);
        // 优先使用缓存，没有缓存时请求服务器
        CategoryTreeResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), url, CategoryTreeResp.class);
        if (resp == null || resp.getCategory() == null) {
            CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
            // The network result arrives later in handleResponse, which assigns medals and calls
            // updateMemberGrid.
            manager.getNewClassEvaluateMedal(id, "1107", groupNumber, new WeakRefResponseListener(this));
        } else {
            medals = resp.getCategory().getChilds();

            updateMemberGrid();
        }
    }

    private void updateMemberGrid() {
        // A null or empty list only shows the empty view and leaves any earlier adapter in place.
        if (medals == null || medals.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        // The adapter wraps the same list object, so the checked flags it sets are the ones
        // finishActivity later scans.
        gridView.setMembers(new EvaluateMedalAdapter(medals));
    }

    protected void finishActivity() {

        List<CategoryTreeResp.CategoryNode> selectMedals = new ArrayList<>();
        // If nothing has loaded, the tap does nothing and shows no toast.
        if (medals == null) {
            return;
        }
        int size = medals.size();
        CategoryTreeResp.CategoryNode node;
        for (int i = 0; i < size; i++) {
            node = medals.get(i);
            if (node.isChecked()) {
                selectMedals.add(node);
            }
        }
        // At least one medal must be checked before anything is sent.
        if (selectMedals.size() == 0) {
            showShortToast(R.string.publish_evaluate_err_empty_selected_medal);
            return;
        }
        Message message = new Message();
        Utility.fillSenderInfo(message);
        message.setType(messageType);
        message.setMsgType("1");
        message.setGroupId(groupNumber);
        message.setContent(contentText);
        message.setId(Long.valueOf(msgId));
        message.setStatus(status);

        // 接收人
        List<PraiseInfo> toUsers = new ArrayList<PraiseInfo>();
        memberIds.clear();
        if (relationInfos != null && !relationInfos.isEmpty()) {
            // Each member becomes a PraiseInfo with status "1" and is also added to the notify
            // list. The user type is copied only when it is non-empty.
            for (GroupRelationInfo info : relationInfos) {
                PraiseInfo user = new PraiseInfo();
                user.setUserId(info.getUserIdLong());
                user.setName(info.getName());
                user.setStatus("1");
                if (!StringUtils.isEmpty(info.getUserType())) {
                    user.setUserType(info.getUserType());
                }
                toUsers.add(user);
                memberIds.add(info.getUserId());
            }
        }
        message.setToUsers(toUsers);
        message.setNotify(memberIds);
        message.setRefId(MessageManager.randomId());

        // The first checked medal supplies the group's own id, name, logo, parent and value, and
        // every checked medal goes into datas. For example, with A and C checked, the group takes
        // its fields from A and its datas are [A, C].
        CategoryTreeResp.CategoryNode firstNode = selectMedals.get(0);
        CategoryTreeResp.CategoryGroup group = new CategoryTreeResp.CategoryGroup();
        group.setId(firstNode.getId());
        group.setName(firstNode.getName());
        group.setLogo(firstNode.getLogo());
        group.setParentId(firstNode.getParentId());
        group.setParentName(firstNode.getParentName());
        group.setValue(firstNode.getValue());
        group.setDatas(selectMedals);

        // The medal group travels as JSON in the message's extension type field.
        message.setExtensionType(group.toJsonString());

        showProgress(getString(R.string.submitting_data), true);
        // The reply to this submission arrives in handleResponse through the weak-reference
        // listener.
        MessageManager.getInstance(getActivity().getApplicationContext())
                .updateGroupMessage4(message, getCurrentUserId(), 3, new WeakRefResponseListener(this),
                        ClassTreeContract.McUris.mcSUri);
    }

}
