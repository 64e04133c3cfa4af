/*
 * Lets the user choose which fields to collect, or, when opened from settings, add and edit those
 * fields. The group number from the arguments is resolved to a group id, and the field list is
 * fetched. An extra "other" row with id -1 is added, and MessageAdapter shows the list.
 * selectedMetaDatas is one shared list of ticked fields that both the fragment and the adapter
 * read and change. Confirming opens SortMessageFragment, and its result is passed back to this
 * screen's caller. In settings mode, rows open PublishEnterMessageSettingFragment, and results are
 * saved or updated through CategoryRequestManager, whose replies arrive in onResponse.
 */
package cn.soldalix.architecture.publishentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.CategorySelectFragment;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 报名 - 选择用户信息的项目
 */
@FragmentName("PublishEnterSelectMessgaeFragment")
public class PublishEnterSelectMessageFragment extends SettingFragment implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Parent id of the group found in requestData; saveMetaData parses it as a long for new
     * fields.
     */
    private String groupId;
    private String groupNumber14;
    private ListView listView;
    private CategoryRequestManager logic;
    /**
     * Rows shown by the adapter, filled from the fetch reply; later updates and additions change
     * this list in place and then notify the adapter.
     */
    private List<MetaData> options;
    private MessageAdapter adapter;
    /**
     * Index into options of the row being edited, or -1 when the next result for request code 0 is
     * a new field; onResponse uses it to replace or remove that row and then resets it to -1.
     */
    private int editPosition = -1;

    // 是否从设置入口进入
    private boolean fromSetting;
    // 已选中的选择数据
    private List<MetaData> selectedMetaDatas;
    /**
     * Raw JSON of preselected fields from the arguments, parsed in onActivityCreated.
     */
    private String metaDatasJson;
    /**
     * Options of the custom "other" row; while this is empty, that row can't be ticked and shows a
     * prompt instead of a count.
     */
    private List<QuestionInfo.QuestionItem> questions;

    /**
     * The list is written only when it is non-empty, so an empty list reads back as a null string
     * and later becomes an empty selection.
     */
    public static Intent newIntent(Context context, String groupNumber, boolean fromSetting, List<MetaData> metaDatas) {
        Intent intent = NormalActivity.newIntent(context, PublishEnterSelectMessageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("is_from_setting", fromSetting);
        if (Utility.isNotEmpty(metaDatas)) {
            Gson gson = GsonUtil.getGson();
            intent.putExtra("bunkey_meta_datas", gson.toJson(metaDatas));
        }
        return intent;
    }


    /**
     * Same as the shorter overload, and also stores the custom-row options as JSON when there are
     * any.
     */
    public static Intent newIntent(Context context,
                                   String groupNumber,
                                   boolean fromSetting,
                                   List<MetaData> metaDatas,
                                   List<QuestionInfo.QuestionItem> questions) {
        Intent intent = NormalActivity.newIntent(context, PublishEnterSelectMessageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("is_from_setting", fromSetting);
        if (Utility.isNotEmpty(metaDatas)) {
            Gson gson = GsonUtil.getGson();
            intent.putExtra("bunkey_meta_datas", gson.toJson(metaDatas));
        }
        if (Utility.isNotEmpty(questions)) {
            Gson gson = GsonUtil.getGson();
            intent.putExtra("bunkey_questions", gson.toJson(questions));
        }
        return intent;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys written by newIntent; the questions are parsed here, while the field JSON
        // waits until onActivityCreated, where the selection list is built.
        Bundle args = getArguments();
        groupNumber14 = args.getString("group_number");
        fromSetting = args.getBoolean("is_from_setting", false);
        metaDatasJson = args.getString("bunkey_meta_datas");
        String questionStr = args.getString("bunkey_questions");
        if (StringUtils.isNotEmpty(questionStr)) {
            questions = Utility.parseArrayList(questionStr, QuestionInfo.QuestionItem.class);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        // Settings mode adds a field with the right button and makes rows clickable for editing;
        // selection mode confirms with that button and uses check boxes instead.
        UIAction.setRightImageButton(view, fromSetting ? R.drawable.ic_add : R.drawable.ic_ok, this);
        if (fromSetting) {
            listView.setOnItemClickListener(this);
        }

        // Rows are checkable only outside settings mode.
        adapter = new MessageAdapter(getActivity(), !fromSetting);
        listView.setAdapter(adapter);
    }

    @Override
    protected int popFragment() {
        return R.layout.pref_list_view;
    }

    @Override
    public boolean usesDefaultItems() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestData();

        // Falls back to an empty list so the adapter and the default name/mobile selection in
        // onResponse always have a list to work on.
        if (StringUtils.isNotEmpty(metaDatasJson)) {
            selectedMetaDatas = Utility.parseArrayList(metaDatasJson, MetaData.class);
        }
        if (selectedMetaDatas == null) {
            selectedMetaDatas = new ArrayList<>();
        }
        // The adapter keeps this same list as its "selected" set, used by findPosition and check
        // state. The rows shown come from setItems(options) in onResponse.
        adapter.setData(selectedMetaDatas);
        UIAction.setTitleRes(this, R.string.publish_enter_message_title);

        if (fromSetting) {
            TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.pref_space, null);
            view.setText(R.string.publish_enter_add_message_hint);
            // Added as a non-selectable header, which is why onItemClick subtracts the header
            // count.
            listView.addHeaderView(view, null, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position to an adapter index; with the one header, a click at list
        // position 3 edits item 2.
        position -= listView.getHeaderViewsCount();
        MetaData metaData = adapter.getItem(position);
        // Rows with a null or positive user id open the editor; the index is kept so the result
        // can update or remove this row.
        if (metaData.getUserId() == null || metaData.getUserId() > 0) {
            Intent intent = PublishEnterMessageSettingFragment.createIntent(getActivity(), metaData);
            startActivityForResult(intent, 0);
            editPosition = position;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreCheckChange) {
            return;
        }
        int position = (int) buttonView.getTag();
        MetaData metaData = adapter.getItem(position);
        // The custom row can't be ticked until it has options: the box is turned back off, with
        // the flag set so that reset isn't handled as a user change.
        if (metaData.getId() == -1 && Utility.isEmpty(questions)) {
            if (isChecked) {
                showShortToast(R.string.please_add_option);
                this.ignoreCheckChange = true;
                buttonView.setChecked(false);
                this.ignoreCheckChange = false;
                return;
            }
        }
        // Toggles membership by id in the shared selection list: an id already present is removed,
        // otherwise the row is added; the refresh then redraws each box from that list.
        int index = adapter.findPosition(metaData.getId());
        if (index > -1) {
            selectedMetaDatas.remove(index);
        } else {
            selectedMetaDatas.add(metaData);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Set around programmatic setChecked calls, both here and in the adapter, so onCheckedChanged
     * ignores them instead of toggling the selection.
     */
    boolean ignoreCheckChange = false;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Context context = getActivity();
        Intent intent;
        int requestCode;
        if (id == R.id.title_right_img_btn) {
            if (fromSetting) {
                // -1 marks the coming result as a new field, so onActivityResult calls
                // saveMetaData.
                editPosition = -1;
                intent = PublishEnterMessageSettingFragment.createIntent(context, null);
                requestCode = 0;
            } else {
                // Passes the current selection and custom options on for ordering; the result
                // comes back as request code 2.
                intent = SortMessageFragment.newIntent(context, selectedMetaDatas, questions);
                requestCode = 2;
            }

        } else if (id == R.id.title_left_img_btn) {
            finishCurrent();
            return;
        } else if (id == R.id.value) {
            // The tag set in getItemView holds the row index, since rows are recycled.
            int position = (int) v.getTag();
            MetaData item = adapter.getItem(position);
            // 只有 item id == -1 的 自定义项目才可以添加选项 ,items 有id 的不能添加信息
            if (item.getId() != -1) {
                return;
            }

            // Stays null when there are no options yet, so the picker starts empty.
            String optionJsonStr = null;
            if (Utility.isNotEmpty(questions)) {
                Gson gson = GsonUtil.getGson();
                optionJsonStr = gson.toJson(questions);
            }

            intent = CategorySelectFragment.newIntent(context, optionJsonStr);
            requestCode = 1;
        } else {
            super.onClick(v);
            return;
        }

        startActivityForResult(intent, requestCode);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive after the fragment is detached; in that case nothing is touched.
        if (!isAdded()) {
            return;

        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 0 is the field editor, used both for adding and for editing.
                case 0:
                    if (data == null) {
                        return;
                    }
                    String text = data.getStringExtra("extension_json");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }

                    // The loading indicator is dismissed in onResponse or, for a non-numeric group
                    // id, in saveMetaData.
                    MetaData metaData = MetaData.fromJsonString(text);
                    showLoadingWithId(R.string.submitting_data, true);
                    if (editPosition == -1) {
                        saveMetaData(metaData);
                    } else {
                        updateMetaData(metaData);
                    }
                    break;

                case 1: // 用户选择等等的 选择自定义id 为 -1 的选项
                    if (data == null) {
                        return;
                    }
                    // An empty result clears the options, which puts the custom row back to its
                    // prompt text.
                    String optionsStr = data.getStringExtra("text");
                    if (StringUtils.isNotEmpty(optionsStr)) {
                        questions = Utility.parseArrayList(optionsStr, QuestionInfo.QuestionItem.class);
                    } else if (questions != null) {
                        questions.clear();
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case 2:
                    if (data == null) {
                        return;
                    }
                    // Hands the sort result, with its field and question JSON, straight back to
                    // whoever opened this screen.
                    setResultAndFinish(data);
                    super.onActivityResult(requestCode, resultCode, data);
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 请求加载数据
     */
    protected void requestData() {
        // Resolves the group number to a group for the current user; with no match nothing is
        // requested, and with an empty parent id the screen closes.
        ensureHandler();
        logic = new CategoryRequestManager(getActivity());
        ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber14, getCurrentUserId());
        if (groupInfo2 == null) {
            return;
        }
        String groupId = groupInfo2.getPId();

        this.groupId = groupId;
        if (StringUtils.isEmpty(groupId)) {
            finishCurrent();
            return;
        }
        logic.getBaseInfo(groupId, new WeakRefResponseListener(this));
    }

    /**
     * 更新自定义信息
     *
     * @param metaData 信息内容
     */
    private void updateMetaData(MetaData metaData) {
        // Sends the edited field; the reply updates or removes options at editPosition in
        // onResponse.
        logic.setBaseInfoAlt(metaData, this);
    }

    /**
     * 保存自定义信息
     *
     * @param metaData 信息内容
     */
    private void saveMetaData(MetaData metaData) {
        try {
            // New fields carry the group id as their user id, for example "1024" becomes 1024L; a
            // non-numeric id only logs and hides the loading indicator, so no request is sent.
            metaData.setUserId(Long.valueOf(groupId));
            logic.setBaseInfo(metaData, this);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            dismissProgress();
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Dispatches on the request id of the reply; each handled case hides the loading indicator
        // before checking the result code.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 获取基础信息
            case 338: {
                dismissProgress();
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                options = resp.getMetaDatas();
                if (options == null) {
                    options = new ArrayList<>();
                }

                // 每次请求的都加上 其它一行
                MetaData other = new MetaData();
                other.setKey(getString(R.string.other_option));
                other.setId(-1L);
                // The custom row goes second, or first when the list is empty: a reply of A, B, C
                // gives A, other, B, C, and an empty reply gives just other.
                options.add(options.size() > 0 ? 1 : 0, other);

                // With nothing preselected, name and mobile fields are ticked by default, and the
                // loop stops once two entries have been added.
                if (Utility.isEmpty(selectedMetaDatas)) {
                    String extension;
                    for (MetaData m : options) {
                        extension = m.getExtension();
                        if ("name".equals(extension) || "mobile".equals(extension)) {
                            selectedMetaDatas.add(m);
                            if (selectedMetaDatas.size() == 2) {
                                break;
                            }
                        }
                    }
                }

                // Rows reach the adapter here; the selection list was already handed over in
                // onActivityCreated.
                adapter.setItems(options);
                return;
            }

            // 更新基础信息
            case 339: {
                dismissProgress();
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                List<MetaData> list = resp.getMetaDatas();
                if (Utility.isNotEmpty(list)) {
                    MetaData metaData = list.get(0);
                    // Status "d" marks a removed field, so its row is dropped; otherwise the
                    // returned field replaces the edited row.
                    if ("d".equals(metaData.getStatus())) {
                        options.remove(editPosition);
                        adapter.notifyDataSetChanged();
                    } else {
                        options.set(editPosition, metaData);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Reset so a later result counts as a new field unless a row is clicked again.
                editPosition = -1;
                return;
            }

            // 新增基础信息
            case 340: {
                dismissProgress();
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                List<MetaData> list = resp.getMetaDatas();
                if (Utility.isNotEmpty(list)) {
                    // New fields go to the end, after the custom row.
                    options.add(list.get(0));
                    adapter.notifyDataSetChanged();
                }
                editPosition = -1;
                return;
            }
        }
        super.onResponse(response);
    }

    /**
     * Draws the option rows. Its own items field is the selection list set through setData, while
     * the rows shown come from setItems and getItem of the parent adapter.
     */
    public class MessageAdapter extends BaseListAdapter2<MetaData> {
        private List<MetaData> items;
        private final boolean checkable;

        public MessageAdapter(Context context, boolean checkable) {
            super(context);
            this.checkable = checkable;
        }

        /**
         * 根据 id 查找已选中数据中的位置
         * @param id 数据 id
         */
        public int findPosition(long id) {
            // Searches the selection list, not the displayed rows, and returns the index to remove
            // or -1.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() == id) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                // Checkable rows use a layout with a check box; settings rows use a plain
                // key/value row with an arrow.
                if (checkable) {
                    convertView = getInflater().inflate(R.layout.item_select_enter_message, parent, false);
                    holder.checkbox = (ButtonDrawableCenterCheckbox) convertView.findViewById(R.id.checkbox);
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    holder.valueView = (TextView) convertView.findViewById(R.id.value);
                    holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                } else {
                    convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
                    holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                    holder.title = (TextView) convertView.findViewById(R.id.key);
                    holder.valueView = (TextView) convertView.findViewById(R.id.value);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MetaData item = getItem(position);
            holder.title.setText(item.getKey());

            if (checkable) {
                // Both views store the row index, which onCheckedChanged and onClick read back.
                holder.checkbox.setTag(position);
                holder.valueView.setTag(position);
                holder.valueView.setOnClickListener(PublishEnterSelectMessageFragment.this);
                if ("name".equals(item.getExtension()) || "mobile".equals(item.getExtension())) {
                    // The listener is cleared before forcing the box on, so a recycled view
                    // doesn't report this change; name and mobile fields stay ticked and locked.
                    holder.checkbox.setOnCheckedChangeListener(null);
                    holder.checkbox.setChecked(true);
                    holder.checkbox.setEnabled(false);

                } else {
                    holder.checkbox.setOnCheckedChangeListener(PublishEnterSelectMessageFragment.this);
                    holder.checkbox.setEnabled(true);
                    updateCheckState(item, holder.checkbox);
                }
                // The custom row shows either a prompt or the option count, so three options give
                // the item_count_fmt text with "3"; it always shows its arrow.
                if (item.getId() == -1) {
                    int questionsSize = 0;
                    if (questions != null) {
                        questionsSize = questions.size();
                    }
                    if (questionsSize == 0) {
                        holder.valueView.setText(getString(R.string.click_add_message));
                    } else {
                        holder.valueView.setText(String.format(getString(R.string.item_count_fmt), "" + questionsSize));
                    }
                    holder.arrow.setVisibility(View.VISIBLE);
                    return convertView;
                } else {
                    holder.valueView.setText("");
                }
            } else {
                // In settings mode the arrow shows only for fields with a non-null, non-zero user
                // id.
                if (item.getUserId() != null && item.getUserId() != 0) {
                    holder.arrow.setVisibility(View.VISIBLE);
                    return convertView;
                }
            }
            holder.arrow.setVisibility(View.GONE);
            return convertView;
        }

        public void updateCheckState(MetaData item, ButtonDrawableCenterCheckbox checkbox) {
            // A box is ticked when its id is in the selection list; the flag keeps setChecked from
            // toggling the selection back.
            boolean exist = Utility.isNotEmpty(items) && findPosition(item.getId()) > -1;

            ignoreCheckChange = true;
            checkbox.setChecked(exist);
            ignoreCheckChange = false;
        }

        public void setData(List<MetaData> items) {
            this.items = items;
        }

        public class ViewHolder {
            public TextView title;
            public ButtonDrawableCenterCheckbox checkbox;
            public TextView valueView;
            public ImageView arrow;
        }
    }
}
