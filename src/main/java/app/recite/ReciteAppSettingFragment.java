/*
 * Backs a recitation settings screen with an evaluate-permission checkbox and a header row that
 * opens auto-push setup, followed by a list of score categories and a footer row for adding one.
 * Lifecycle order matters: onCreate reads the group arguments, onViewCreated builds the list,
 * adapter and header, and only then does onActivityCreated call loadSettings, so the checkbox and
 * adapter exist when the reply reaches handleResponse. That reply sets the checkbox, the selected
 * category and the list items. Each user change goes through updateMetaData, which edits the
 * cached metaDataList and sends only the changed entry. The edit reply copies the server id back
 * onto the cached entry.
 */
package app.recite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.HomeWorkService;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

import java.util.ArrayList;
import java.util.List;

/**
 * 朗读设置功能
 */
@FragmentName("ReciteAppSettingFragment")
public class ReciteAppSettingFragment extends SettingFragment implements CompoundButton.OnCheckedChangeListener {

    //评价权限
    protected CheckBox evaluateCheckBox;

    /**
     * Header, category rows and the add footer all live in this one ListView, so adapter positions
     * are offset from list positions by the header.
     */
    protected ListView listView;
    protected CategoryAdapter adapter;

    /**
     * Id given to the footer view, compared in onClick to tell a footer tap from other clicks.
     */
    private int footerViewId = 0;

    // checked changes made while applying loaded settings are not saved
    private boolean checkListenerArmed = true;

    /**
     * Filled in onCreate from the fragment arguments and passed on when the auto-push screen is
     * opened.
     */
    protected String groupId;
    protected String groupName;
    /**
     * Adapter index of the category being edited in the category screen, or -1 when none is;
     * onActivityResult uses it for replace and remove.
     */
    protected int selectedPosition = -1;
    protected HomeWorkService settingsService;
    /**
     * Local copy of the settings entries from the last load, kept so updateMetaData can skip
     * unchanged values and reuse existing entries.
     */
    protected List<MetaData> metaDataList;

    /**
     * Packs the group identifiers under the keys that onCreate reads back from the arguments.
     */
    public static Intent createIntent(Context context, String gn, String ui, String groupName, String groupType, String messageType) {
        Intent intent = NormalActivity.createIntent(context,ReciteAppSettingFragment.class);
        intent.putExtra("group_number", gn);
        intent.putExtra("group_id", ui);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type",messageType);
        return intent;
    }

    /**
     * Must run after listView is assigned in onViewCreated, since the header is added to it; the
     * checkbox starts unchecked until the loaded settings are applied.
     */
    public void initHeader() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.recite_app_setting_header, null);
        evaluateCheckBox = UIAction.setCheckBoxItem(v, R.id.group_leader_can_evaluate_item, R.string.group_leader_can_evaluate, false);
        evaluateCheckBox.setOnCheckedChangeListener(this);
        UIAction.bindRightAlignedClickItem(v, R.id.auto_push, R.string.course_reading_automatic_push, this);
        listView.addHeaderView(v, null, false);
    }

    /**
     * Module id sent with the settings load request.
     */
    public  String getModuleId(){
        return "1186";
    }

    /**
     * Meta type under which the chosen category is saved; applyMetaData matches the same literal
     * when settings are loaded.
     */
    public  String getScoreTypeKey(){
        return "m_recite_score_type";
    }

    /**
     * Starts the asynchronous load; the reply arrives in handleResponse through a weak-reference
     * listener.
     */
    public void loadSettings() {
        settingsService = new HomeWorkService(getActivity().getApplicationContext());
        settingsService.loadDefaultHomeWorkSetting(groupNumber,getModuleId(), new WeakRefResponseListener(this));
    }

    /**
     * Unknown meta types are ignored, so only the two known settings affect the UI.
     */
    protected void applyMetaData(MetaData metaData) {
        switch (metaData.getMetaType()) {
            case "m_recite_allow_student_score":
                // The listener flag is lowered around setChecked so that showing a loaded value
                // does not fire onCheckedChanged and send it straight back as an edit.
                checkListenerArmed = false;
                evaluateCheckBox.setChecked(("" + Constants.ToggleFlag.ENABLED).equals(metaData.getObj()));
                checkListenerArmed = true;
                break;
            case "m_recite_score_type":
                // The stored value is a category id as text, for example "42" selects the row
                // whose id is 42; text that is not a number makes Long.valueOf throw.
                adapter.setSelectedId(Long.valueOf(metaData.getObj()));
                break;
        }
    }

    /**
     * A null category opens the screen in add mode; otherwise it opens with the chosen category's
     * name and data for editing.
     */
    protected  Intent createCategoryIntent(CategoryResp.Category category){
        return category != null ? app.recite.AddReciteScoreManagerFragment
                .createIntentWithCategory(getActivity(), groupNumber,
                        false, category.getName(), category)
                : app.recite.AddReciteScoreManagerFragment.createIntent(getActivity(), groupNumber, true);

    }

    /**
     * Upserts one setting and sends only that entry to the server. If an entry of this type
     * already holds the same obj, it returns without a request: tapping an already selected
     * category whose id is saved as "42" sends nothing. If no entry of this type exists, a new one
     * is appended with the group id parsed from cacheKey and status "1". Only the first entry of a
     * matching type is considered.
     */
    public void updateMetaData(final String metaType, final String obj, final String extraObj) {
        MetaData metaData = null;
        if (Utility.isNotEmpty(metaDataList)) {
            for (MetaData md : metaDataList) {
                if (md.getMetaType().equals(metaType)) {
                    if (md.getObj().equals(obj)) {
                        return;
                    }
                    metaData = md;
                    break;
                }
            }
        } else {
            // A null or empty list is replaced by a new one, so the added entry has somewhere to
            // live.
            metaDataList = new ArrayList<MetaData>();
        }

        if (metaData == null) {
            metaData = new MetaData();
            metaData.setMetaType(metaType);
            metaData.setGroupId(Long.valueOf(cacheKey));
            metaData.setStatus("1");
            metaDataList.add(metaData);
        }
        metaData.setObj(obj);
        // An empty extraObj keeps whatever key the entry already had.
        if (StringUtils.isNotEmpty(extraObj)) {
            metaData.setKey(extraObj);
        }

        List<MetaData> list = new ArrayList<MetaData>();
        list.add(metaData);

        // The edit request reuses the CategoryResp shape and carries just the single entry.
        CategoryResp req = new CategoryResp();
        req.setMetaDatas(list);
        if (settingsService == null) {
            settingsService = new HomeWorkService(getActivity().getApplicationContext());
        }
        settingsService.editHomeWorkSettings(req,new WeakRefResponseListener(this));
    }

    protected void startCategoryActivity(CategoryResp.Category category){
        startActivityForResult(createCategoryIntent(category), 0);

    }

    /**
     * Replies after the fragment is detached are dropped, so no views are touched once it is gone.
     * Request ids other than the two handled here go to the superclass.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 6659: {
                CategoryResp resp = (CategoryResp) response.getData();
                // Code 1 marks success; any other code or a null body leaves the screen as it was.
                if (resp != null && resp.getCode() == 1) {
                    // The cached list is replaced wholesale, so entries added locally before the
                    // reply are lost.
                    metaDataList = resp.getMetaDatas();
                    ArrayList<CategoryResp.Category> categories = resp.getCategories();
                    if (Utility.isNotEmpty(metaDataList)) {
                        for (MetaData metaData : metaDataList) {
                            applyMetaData(metaData);
                        }
                    }

                    // An empty category list leaves the adapter's current items in place.
                    if (Utility.isNotEmpty(categories)) {
                        adapter.setItems(categories);
                    }
                }
                break;
            }
            case 6660: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showShortToast(R.string.action_successful);
                    List<MetaData> resultList = resp.getMetaDatas();
                    if (Utility.isNotEmpty(resultList)) {
                        MetaData metaData = resultList.get(0);
                        // Only the id is copied from the reply, onto the first cached entry of the
                        // same type, so later edits update that row instead of adding another.
                        for (MetaData md : metaDataList) {
                            if (md.getMetaType().equals(metaData.getMetaType())) {
                                md.setId(metaData.getId());
                                break;
                            }
                        }
                    }
                } else {
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            default: {
                super.handleResponse(response);
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadSettings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are passed to the superclass without changing the list.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Operation codes handled here: 1 appends the returned category, 2 replaces
                    // the one at selectedPosition, and 3 removes it. With a footer add,
                    // selectedPosition stays -1, so only code 1 fits that case.
                    int op = data.getIntExtra("result_operate_type", 0);
                    String json = data.getStringExtra("json");
                    if (StringUtils.isNotEmpty(json)) {
                        CategoryResp.Category category = CategoryResp.Category.fromJson(json);
                        switch (op) {
                            case 1:
                                adapter.getItems().add(category);
                                break;
                            case 2:
                                adapter.getItems().set(selectedPosition, category);
                                break;
                            case 3:
                                adapter.getItems().remove(selectedPosition);
                                break;
                            default:
                                break;
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared after any OK result with data, so a later add cannot reuse a stale
                    // index.
                    selectedPosition = -1;
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // False only while applyMetaData sets a loaded value, so only user toggles are saved.
        if (checkListenerArmed) {
            updateMetaData("m_recite_allow_student_score",
                    isChecked ? "1" : "0", null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.auto_push) {
            startActivity(NormalActivity.createAutoPushIntent(getActivity(), groupId, groupNumber, groupName, groupType, messageType));
        }else if(footerViewId == id){
            startCategoryActivity(null);
        } else {
            if (R.id.arrow_root == id) {
                // Row views carry their adapter position as a tag, set in getItemView each time
                // they are bound.
                selectedPosition = (Integer) v.getTag();
                startCategoryActivity(adapter.getItem(selectedPosition));
            } else if (R.id.group_left_root == id) {
                int pos = (Integer) v.getTag();
                CategoryResp.Category item = adapter.getItem(pos);
                Long categoryId = item.getId();
                // The check mark moves at once, before the server answers, and the category's
                // value is saved as the entry key alongside its id.
                adapter.setSelectedId(categoryId);
                updateMetaData(getScoreTypeKey(),
                        "" + categoryId, item.getValue());
            } else {
                super.onClick(v);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        groupId = bundle.getString("group_id");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.group_switch_title);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, null);
        footerView.setId(footerViewId);
        UIAction.bindRightAlignedClickItem(footerView, footerViewId, R.string.add_class, this);

        // The adapter is given this fragment as its click listener, so taps on row parts arrive in
        // onClick.
        listView = (ListView) findViewInRoot(R.id.list);
        adapter = new CategoryAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        listView.addFooterView(footerView, null, false);
        initHeader();
    }

    @Override
    protected int popFragment() {
        return R.layout.pref_list_view;
    }

  @Override
    public boolean usesDefaultItems() {
        return true;
    }

    /**
     * Shows categories as checkable rows; only the row whose id equals selectedId is checked, and
     * the initial -1 leaves every row unchecked as long as no category has that id.
     */
    public static class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {
        private final View.OnClickListener clickListener;
        private long selectedId = -1;

        public CategoryAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getInflater().inflate(R.layout.select_list_item_a, parent, false);
                holder.checkbox = (ButtonDrawableCenterCheckbox) convertView.findViewById(R.id.checkbox);
                holder.keyText = (TextView) convertView.findViewById(R.id.key);
                holder.arrowRoot = convertView.findViewById(R.id.arrow_root);
                holder.groupLeftRoot = convertView.findViewById(R.id.group_left_root);

                holder.arrowRoot.setOnClickListener(clickListener);
                holder.groupLeftRoot.setOnClickListener(clickListener);
                convertView.setOnClickListener(clickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Tags are reset on every bind because recycled views would otherwise report the
            // position they had before.
            holder.checkbox.setTag(position);
            holder.arrowRoot.setTag(position);
            holder.groupLeftRoot.setTag(position);

            CategoryResp.Category item = getItem(position);
            // The edit arrow is shown only for categories with a non-empty group id, so only those
            // can be opened for editing.
            holder.arrowRoot.setVisibility(StringUtils.isNotEmpty(item.getGroupId())? View.VISIBLE: View.GONE);
            holder.keyText.setText(item.getName());

            bindCheckbox(item, holder.checkbox);
            return convertView;
        }


        /**
         * Triggers a full rebind so the previous row's check mark clears and the new row's check
         * mark appears.
         */
        public void setSelectedId(long selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }
        public void bindCheckbox(CategoryResp.Category item, ButtonDrawableCenterCheckbox checkbox) {
            checkbox.setChecked(item.getId() == selectedId);
        }

        public static class ViewHolder {
            public ButtonDrawableCenterCheckbox checkbox;
            public TextView keyText;
            public View arrowRoot;
            public View groupLeftRoot;
        }
    }
}
