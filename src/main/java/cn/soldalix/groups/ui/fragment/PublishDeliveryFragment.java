/*
 * Lets a user publish a delivery message for a client, or view and edit an existing one, as a
 * checklist of categories that each carry an enabled or disabled flag. With no message id, it
 * requests the group's category list, which arrives as response 1280. With a message id, it
 * rebuilds the client and the category list from the stored record's JSON and decides whether the
 * current user may edit. Picking a client, or loading a stored one that has a client id, requests
 * that client's reach figures (response 3862), which fill two read-only rows. Row clicks and
 * checkbox toggles write into the shared categories list and rebind the adapter, and buildMessage
 * turns that list back into the message JSON for a new send or an update.
 */
package cn.soldalix.groups.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientDeliverInfo;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.ExtendListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 交付
 */
@FragmentName("PublishDeliveryFragment")
public class PublishDeliveryFragment extends BaseContentFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    // 群组编号
    private String groupNumber;

    // 群组名称
    private String groupName;

    // 消息类型
    private String messageType;

    // 消息的id
    private String msgId;

    // 客户名称
    private TextView clientView;

    // 交付列表
    private List<CategoryResp.Category> categories;

    // 客户
    private CrmClientInfoResp.ClientInfo client;

    //上周积极触达和累计触达
    private TextView activeReachView;
    private TextView upReachView;

    // 选项列表
    private ExtendListView listView;

    // 列表适配器
    private ClientCategoryAdapter adapter;

    // 提交图标
    private ImageButton okButton;

    /**
     * Whether the current user may edit. It starts true so a new message is editable, and only the
     * edit path recomputes it. It must be final before the adapter is first created, because the
     * adapter reads it once to decide whether to attach the checkbox listener.
     */
    private boolean clickable = true;

    /**
     * 获取列表适配器, 不存在时创建
     *
     * @return 适配器
     */
    private ClientCategoryAdapter clearGridDeleteMode() {
        // The adapter is created lazily and then reused. Whether the checked listener was attached
        // on first creation stays fixed for the adapter's lifetime.
        if (adapter == null) {
            adapter = new ClientCategoryAdapter(getActivity());
            adapter.setDividersEnabled(true);
            if (clickable) {
                adapter.setCheckedListener(this);
            }
        }
        return adapter;
    }

    /**
     * 显示数据
     */
    private void showKeyboard() {
        // Loads the stored message by the group's message URI, the message id and the current
        // user. With no record, the title, the client and the list all stay unset.
        ContentQueries.ContentRecord record = ContentQueries.ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());
        if (record == null) {
            return;
        }
        UIAction.setTitleRes(this, R.string.publish_delivery_title);
        UIAction.setSubTitleText(this, record.getSubTitle());

        String msgJson = record.getMsgJson();
        // A fresh client is set before parsing, so buildMessage's null-client check passes even
        // when the stored JSON has no client id.
        client = new CrmClientInfoResp.ClientInfo();
        ClientDeliverInfo clientDeliverInfo = ClientDeliverInfo.parseJson(msgJson);
        if (clientDeliverInfo == null) {
            return;
        }
        // The reach request goes out only when the stored JSON carries a client id; the client
        // name is applied either way.
        if(clientDeliverInfo.getClientId() != null){
            client.setId(clientDeliverInfo.getClientId());
            ensureHandler();
            CrmManager mCrmManager = new CrmManager(getActivity().getApplicationContext());
            mCrmManager.getClientActiveList(String.valueOf(clientDeliverInfo.getClientId()), (Response.ResponseListener) new WeakRefResponseListener(this));
        }

        client.setName(StringUtils.nullToEmpty(clientDeliverInfo.getClientName()));
        clientView.setText(StringUtils.nullToEmpty(clientDeliverInfo.getClientName()));

        List<CategoryResp.Category> categoryList = clientDeliverInfo.getDelivers();
        if(categoryList != null && !categoryList.isEmpty()){
            // Stored delivers use the categoryId, categoryType and categoryName fields, while the
            // adapter and the toggle code read id, type and name, so each entry is copied into
            // that form; buildMessage maps them back. When the stored list is null or empty,
            // categories keeps its previous value.
            categories = new ArrayList<>();
            for(CategoryResp.Category category : categoryList){
                CategoryResp.Category category1 = new CategoryResp.Category();
                category1.setType(category.getCategoryType());
                category1.setName(category.getCategoryName());
                category1.setFlag(category.getFlag());
                category1.setId(category.getCategoryId());
                categories.add(category1);
            }
        }
        record.getContent();

        // 权限判断  发布人或者用户类型为1时可以修改
        String userType = ContentQueries.GroupInfo2.getTypeByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        // Editing is allowed when the current user posted the record or has user type "1" in this
        // group. For example, another member with type "2" gets a read-only list with the submit
        // button hidden and no row click handler.
        clickable = StringUtils.isEqual(record.getUserId(), getCurrentUserId()) || "1".equals(userType);

        if (clickable) {
            okButton.setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(this);
        } else {
            okButton.setVisibility(View.GONE);
        }
        // Runs after clickable is computed, so the adapter first created here attaches the
        // checkbox listener only for editors.
        restoreDraft();

        // 内容
        getEditor().setText(StringUtils.nullToEmpty(record.getContent()));
    }

    /**
     * Binds the shared adapter to the list and fills it with the current categories. Both the edit
     * path and the category-list response use it.
     */
    private void restoreDraft() {
        ClientCategoryAdapter adapter = clearGridDeleteMode();
        listView.setAdapter(adapter);
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取内容的填充提示
     *
     * @return 填充提示
     */
    @Override
    protected int getHintRes() {
        return R.string.add_demand;
    }

    /**
     * 是否有内容章节
     *
     * @return true, 有; false, 没有
     */
    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    /**
     * 是否键盘调整
     *
     * @return true 调整
     */
    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    @Nullable
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_delivery, container, false);
    }

    @Override
    protected void doSend() {
        // A non-empty message id means an existing record is being edited, so it is sent as an
        // update instead of through the base class's new-message send.
        if (!StringUtils.isEmpty(msgId)) {  // 更新
            Message message = buildMessage(true);
            // buildMessage returns null when validation fails or no categories are loaded; then
            // nothing is submitted and no loading dialog appears.
            if (message == null) {
                return;
            }
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(message, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
        } else {
            super.doSend();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // A response can arrive after the fragment is detached; touching its views then would
        // fail, so the response is dropped.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // 分类列表
            case 1280:
                CategoryResp resp = (CategoryResp) response.getData();
                // On success the server list replaces categories and is rebound. Missing data or a
                // failed code falls through to the shared error message below.
                if (resp != null && resp.getCode() == 1) {
                    categories = resp.getCategorys();
                    restoreDraft();
                    return;
                }
                break;

            // 客户触达数据
            case 3862: {
                ClientResp clientResp = (ClientResp) response.getData();
                // Both reach figures come from the activity ratio of a successful response. On
                // failure the two rows keep their previous text and the error is shown.
                if (clientResp != null && clientResp.getCode() == 1) {
                    activeReachView.setText(clientResp.getActivityRatio().getLastWeekActive());
                    upReachView.setText(clientResp.getActivityRatio().getAllActive());
                    return;
                }
                break;
            }


            default:
                // Other request ids, including the update started by doSend, are handled by the
                // base class.
                super.onRequestResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected Message buildMessage(boolean validate) {
        // A client is required only when validating; without one, a toast names the missing field
        // and no message is built.
        if (validate && client == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                    R.string.publish_contract_client));
            return null;
        }

        // With no categories loaded it returns null without a toast, so submitting does nothing
        // visible.
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        Message message = super.buildMessage(validate);
        if (message == null) {
            return null;
        }

        ClientDeliverInfo clientDeliverInfo = new ClientDeliverInfo();
        clientDeliverInfo.setClientId(client.getId());
        clientDeliverInfo.setClientName(client.getName());

        List<CategoryResp.Category> categoryList = new ArrayList<>();
        for(CategoryResp.Category category : categories){
            CategoryResp.Category category1 = new CategoryResp.Category();
            category1.setCategoryId(category.getId());
            category1.setCategoryType(category.getType());
            category1.setCategoryName(category.getName());
            // Entries never toggled can have no flag; they are written as disabled, so every entry
            // in the JSON carries a flag.
            String flag =(category.getFlag() == null) ? String.valueOf(Constants.ToggleFlag.DISABLED) : category.getFlag();
            category1.setFlag(flag);
            categoryList.add(category1);
        }

        clientDeliverInfo.setDelivers(categoryList);
        message.setMsgJson(clientDeliverInfo.toJsonString());
        message.setType(messageType);
        // The id lets the update target the existing record; parseLong requires msgId to be
        // numeric.
        if (!StringUtils.isEmpty(msgId)) {
            message.setId(Long.parseLong(msgId));
        }
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For a new message, the empty adapter is bound now and the category list is requested.
        // For an edit, everything is rebuilt from the stored record, and the row click listener is
        // set there only for editors.
        if (StringUtils.isEmpty(msgId)) {
            listView.setAdapter(clearGridDeleteMode());
            ensureHandler();
            CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
            manager.getCategoryListByGroup(getCurrentUserId(), 0L, "102_103", groupNumber, new WeakRefResponseListener(this));
            listView.setOnItemClickListener(this);
        } else {
            showKeyboard();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // 选择客户
            case 306:
                // A missing intent, an empty text extra or JSON that does not parse leaves the
                // current client unchanged.
                if (data == null) {
                    break;
                }
                String input = data.getStringExtra("text");
                if (StringUtils.isEmpty(input)) {
                    break;
                }
                CrmClientInfoResp.ClientInfo info = CrmClientInfoResp.ClientInfo.fromJson3(input);
                if (info == null) {
                    break;
                }
                // The picked client replaces any earlier one, and its reach figures are requested
                // so the two rows follow the new client.
                client = info;
                clientView.setText(StringUtils.nullToEmpty(client.getName()));
                Long clientId = client.getId();
                ensureHandler();
                CrmManager mCrmManager = new CrmManager(getActivity().getApplicationContext());
                mCrmManager.getClientActiveList(String.valueOf(clientId), (Response.ResponseListener) new WeakRefResponseListener(this));
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While binding, the tag was set to that row's category, so it names the toggled entry
        // even in a recycled row.
        CategoryResp.Category objects = (CategoryResp.Category) buttonView.getTag();
        objects.setFlag(String.valueOf(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED));
        Long id = objects.getId();
        // Copies the new flag to each list entry with the same non-zero id, then rebinds so every
        // row shows it.
        for(CategoryResp.Category category : categories){
            if(category.getId() != null && category.getId() != 0
                    && category.getId().equals(id)){
                category.setFlag(objects.getFlag());
            }
        }
        ClientCategoryAdapter adapter = clearGridDeleteMode();
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.operation_client_item:
                // 选择客户
                startActivityForResult(NormalActivity.createSelectClientIntent(getActivity(), groupNumber, groupName),
                        306);
                break;

            case R.id.title_right_img_btn:
                // 提交
                doSend();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects an arguments bundle. The group number and name scope the queries and the client
        // picker, and a non-empty msg_id switches the screen to edit mode.
        Bundle bundle = getArguments();
        bundle.getString("group_id");
        this.groupNumber = bundle.getString("group_number");
        this.groupName = bundle.getString("group_name");
        bundle.getString("group_type");
        this.messageType = bundle.getString("message_type");
        this.msgId = bundle.getString("msg_id");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        if (parent instanceof ListView) {
            // A tap on a header row gives a negative index and is ignored.
            int index = position - ((ListView)parent).getHeaderViewsCount();
            if (index < 0) {
                return;
            }
        }
        CategoryResp.Category objects = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Rows without a non-zero id are ignored. Section rows never get here because isEnabled
        // turns them off.
        if(objects == null || objects.getId() == null || objects.getId() == 0){
            return;
        }
        if(categories == null || categories.isEmpty()){
            return;
        }
        Long id = objects.getId();
        for(CategoryResp.Category category : categories){
            if(category.getId() != null && category.getId() != 0
                    && category.getId().equals(id)){
                String flag = category.getFlag();
                // Flips the flag: an enabled or any other non-null, non-disabled flag becomes
                // disabled, while a null or disabled flag becomes enabled. So an entry never
                // toggled turns on at the first tap. Only the first matching entry changes.
                category.setFlag(String.valueOf(((flag != null) && !(String.valueOf(Constants.ToggleFlag.DISABLED).equals(flag))) ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED));
                break;
            }
        }
        ClientCategoryAdapter adapter = clearGridDeleteMode();
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getString(R.string.add_option_fmt, getString(R.string.publish_delivery_title)));
        // The submit button is kept so showKeyboard can hide it for read-only users.
        this.okButton = UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        this.listView = view.findViewById(R.id.list);
        this.listView.setInScrollContainer(true);
        //客户默认view
        View defaultView = view.findViewById(R.id.operation_client_item);
        TextView defaultViewKey = defaultView.findViewById(R.id.key);
        defaultViewKey.setText(R.string.publish_contract_client);
        defaultView.setOnClickListener(this);
        // This value view shows the selected client's name; tapping the row opens the client
        // picker with request code 306.
        clientView = defaultView.findViewById(R.id.value);
        clientView.setHint(R.string.hint_should);

        //上周积极触达
        View activeReachView = view.findViewById(R.id.active_reach_item);
        TextView activeReachViewKey = activeReachView.findViewById(R.id.key);
        activeReachViewKey.setText(R.string.last_week_active_reach);
        // The value views of the two reach rows are kept in fields and filled when the reach
        // response arrives.
        this.activeReachView = activeReachView.findViewById(R.id.value);
        this.activeReachView.setGravity(Gravity.RIGHT);

        //累计积极触达
        View upReachView = view.findViewById(R.id.up_reach_item);
        TextView upReachViewKey = upReachView.findViewById(R.id.key);
        upReachViewKey.setText(R.string.add_up_active_reach);
        this.upReachView = upReachView.findViewById(R.id.value);
        this.upReachView.setGravity(Gravity.RIGHT);
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    /**
     * Renders each category either as a section header or as a checkbox row, chosen by the
     * category's type.
     */
    public class ClientCategoryAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        private CompoundButton.OnCheckedChangeListener checkedListener;

        public ClientCategoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setCheckedListener(CompoundButton.OnCheckedChangeListener checkedListener) {
            this.checkedListener = checkedListener;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            // The list reuses a row only within its own view type, so a convertView's tag is
            // always the holder made for that type.
            CategoryResp.Category category = (CategoryResp.Category) getItem(position);
            switch (viewType) {
                // 大标题
                case 0: {
                    GridItemViews.SectionHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new GridItemViews.SectionHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.section_title);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionHolder) convertView.getTag();
                    }
                    holder.titleView.setText(StringUtils.nullToEmpty(category.getName()));
                    break;
                }

                // check列表框
                case 1: {
                    ViewHolder holder;
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.list_checkbox_item, parent, false);
                        holder.titleView = (TextView) convertView.findViewById(R.id.title);
                        holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);

                        // Attached when a row is inflated, and again after each bind below.
                        if (checkedListener != null) {
                            holder.checkBox.setOnCheckedChangeListener(checkedListener);
                        }
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    holder.titleView.setText(StringUtils.nullToEmpty(category.getName()));
                    // The tag links later user toggles to this row's category, not the one the
                    // recycled row showed before. The listener is detached while binding.
                    holder.checkBox.setTag(category);
                    // Without this, setChecked would run onCheckedChanged from inside getView,
                    // which rebinds the whole list mid-bind.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    // A row is checked only when its flag equals the enabled value; a null or any
                    // other flag shows unchecked.
                    holder.checkBox.setChecked(String.valueOf(Constants.ToggleFlag.ENABLED).equals(category.getFlag()));
                    if (checkedListener != null) {
                        holder.checkBox.setOnCheckedChangeListener(checkedListener);
                    }
                    break;
                }
                default:
                    break;
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            CategoryResp.Category category = (CategoryResp.Category) getItem(position);
            if (category != null) {
                String type = category.getType();
                // Type "102" marks a section header. Every other type, and a null item, is a
                // checkable row.
                if ("102".equals(type)) {
                    return 0;
                } else {
                    return 1;
                }
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, matching the values above, so headers and checkbox rows are recycled
            // separately.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section headers are disabled, so tapping them does not reach onItemClick.
            return getItemViewType(position) != 0;
        }

        class ViewHolder {
            TextView titleView;
            CheckBox checkBox;
        }
    }
}
