/*
 * Lists the rating items of one place under their parent names and returns the tapped item to the
 * caller as JSON. onCreate reads the group number, rating number and place id from the arguments.
 * onActivityCreated closes the screen if the group is not found locally; otherwise it requests the
 * items for placeId and registers a local broadcast receiver built with message code 1, which
 * handleMessage answers by reloading. handleResponse stores the rating method, marks each item's
 * chosen child categories from its stored rating JSON, and passes the items to buildCategories.
 * buildCategories makes a flat list of Category headings and RatingRecord rows for ProjectAdapter.
 * The receiver is unregistered in onDestroyView.
 */
package app.oblano;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormRatingRequests;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FragmentName("DormRatingProjectsFragment")
public class ProjectListFragment extends BaseListFragment implements Handler.Callback {
    /**
     * Registered with LocalBroadcastManager in onActivityCreated and set back to null in
     * onDestroyView, so the null check there registers it once per view.
     */
    private UIAction.CommonReceiver receiver;

    private String groupNumber;
    /**
     * Rating method from the last successful reply; markSelected only marks children when it
     * equals "self".
     */
    private String ratingMethod;
    /**
     * Read as a string argument and turned into an int in showCategories, with empty meaning 0.
     */
    private String ratingNumber;

    /**
     * Created by the first showCategories call and reused after that.
     */
    private ProjectAdapter adapter;

    /**
     * Place whose items loadProjects requests; read from the "placeId" argument.
     */
    private String placeId;

    public static final Intent newIntent(Context context, String groupNumber) {
        Intent intent = NormalActivity.newIntent(context, ProjectListFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    protected int getTitleResId() {
        return R.string.dorm_select_project;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    /**
     * Rows are either Category headings (type 0) or RatingRecord rows (type 1), in the order
     * buildCategories lays them out.
     */
    public class ProjectAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public ProjectAdapter(Context context, String ratingMethod, int ratingNumber) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected int getDividerRes(int position, boolean drawTop) {
            // No divider under the last row; other rows use the base class choice.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return super.getDividerRes(position, drawTop);
        }

        @Override
        public int getItemViewType(int position) {
            // The list mixes Category headings with RatingRecord rows. Anything that is not a
            // Category is bound as a RatingRecord.
            return (getItem(position) instanceof CategoryResp.Category) ? 0 : 1;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            // Heading rows reuse any view of their type and look up the title every time instead
            // of keeping it in a holder.
            switch (viewType) {
                case 0: {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    }
                    CategoryResp.Category category = (CategoryResp.Category) getItem(position);
                    TextView title = (TextView) convertView.findViewById(R.id.section_title);
                    // A null heading or a null name shows an empty title.
                    title.setText(category != null ? StringUtils.nullToEmpty(category.getName()) : "");
                }
                break;
                case 1: {
                    ProjectHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder = new ProjectHolder();
                        convertView.setTag(holder);
                        holder.label = (TextView) convertView.findViewById(R.id.key);
                        convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    } else {
                        holder = (ProjectHolder) convertView.getTag();
                    }
                    // A null record returns the row without setting its label.
                    RatingRecord data = (RatingRecord) getItem(position);
                    if (data == null) {
                        return convertView;
                    }
                    holder.label.setText(StringUtils.nullToEmpty(data.getName()));
                }
                break;
            }
            return convertView;
        }

        class ProjectHolder {
            TextView label;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        final int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 地点下的评比项目请求
            case 69636: {
                DormRatingData resp = (DormRatingData) response.getData();
                // On success the items are processed; any other code or a null body shows the
                // server message through showResponseMessage.
                if (resp != null && 1 == resp.getCode()) {
                    DormRatingData.RatingRecord ratingRecord = resp.ratingRecord;
                    // A missing ratingRecord, or the empty item list below, returns without
                    // touching the adapter, so the rows already shown stay on screen.
                    if (ratingRecord == null) {
                        return;
                    }
                    // Must be set before buildCategories, because markSelected reads it for each
                    // item.
                    ratingMethod = ratingRecord.ratingMethod;
                    // Runs before the empty check below; fillSelectedCategories itself skips null
                    // or empty lists.
                    fillSelectedCategories(ratingRecord.ratingItems);

                    List<RatingRecord> records = resp.ratingRecord.ratingItems;
                    if (Utility.isEmpty(records)) {
                        return;
                    }

                    // Only the first item's rule is passed on.
                    RatingRecord record = records.get(0);
                    checkMaxPoint(record.rule);

                    // Goes over resp.ratingRecord.ratingItems again, the same list just checked to
                    // be non-empty.
                    buildCategories(resp);
                } else {
                    // 显示错误消息
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            default:
                // Every other request id goes to the base class; the item reply above does not.
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 1 is the code given to the receiver; reloads only while attached.
        switch (msg.what) {
            case 1:
                if (!isAdded()) {
                    return false;
                }
                loadProjects();
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up the group in the local content store under the current account; if it is
        // missing, the screen closes before any request is sent or receiver is set up.
        String accountId = getCurrentUserId();
        if (ContentQueries.GroupInfo2.findByNumber(
                getActivity(), ClassTreeContract.GUris.gUri, groupNumber, accountId) == null) {
            finishCurrent();
            return;
        }
        loadProjects();
        if (receiver == null) {
            receiver = new UIAction.CommonReceiver(this, new Handler(this),
                    1, "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            // Registered on the activity's LocalBroadcastManager, the same one onDestroyView
            // unregisters from.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both title buttons act as Back, so the screen closes without setting a result; other
            // ids are not passed to the base class.
            case R.id.title_left_img_btn:
            case R.id.title_right_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        // Besides group_number, ratingNumber and placeId are read here; any missing key gives
        // null.
        ratingNumber = bundle.getString("ratingNumber");
        placeId = bundle.getString("placeId");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            // Set to null so the next onActivityCreated creates and registers a new receiver.
            receiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        Object item = parent.getItemAtPosition(position);
        // Only RatingRecord rows are selectable; a Category heading gives null and returns.
        RatingRecord record = item instanceof RatingRecord ? (RatingRecord) item : null;
        if (record == null) {
            return;
        }
        Intent intent = new Intent();
        // The result carries the record as a JSON string under "data", not the object itself.
        intent.putExtra("data", record.toJson());
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), new Date()));
    }

    /**
     * Splits items into top-level ones and groups keyed by parentName in the order first seen,
     * marking each item on the way. For example, A (parentId 0, no parent name), B ("Hygiene") and
     * C ("Hygiene") give [A, heading Hygiene, B, C].
     */
    private void buildCategories(DormRatingData resp) {
        Map<String, List<RatingRecord>> parentItems = new LinkedHashMap<>();
        List<RatingRecord> headItems = new ArrayList<>();

        // 按父项名称分组，无父项的放在最前
        for (RatingRecord csr : resp.ratingRecord.ratingItems) {
            markSelected(csr);
            String name = csr.parentName;
            String id = String.valueOf(csr.parentId);
            if (id != null && id.equals("0") && StringUtils.isEmpty(name)) {
                headItems.add(csr);
                continue;
            }

            // An item with a non-zero parent but a null parentName is grouped under a null key,
            // which the adapter shows as an empty heading.
            List<RatingRecord> items = parentItems.get(name);
            if (items == null) {
                items = new ArrayList<>();
                parentItems.put(name, items);
            }
            items.add(csr);
        }

        // With no parent groups, only the top-level items are shown, without headings; if there
        // are none of those either, the adapter is left as it was.
        if (parentItems.isEmpty()) {
            if (!headItems.isEmpty()) {
                showCategories(headItems);
            }
            return;
        }
        // Top-level items come first with no heading, then each parent heading followed by its
        // items.
        List<Object> items = new LinkedList<>();
        if (Utility.isNotEmpty(headItems)) {
            items.addAll(headItems);
        }
        Set<Map.Entry<String, List<RatingRecord>>> es = parentItems.entrySet();
        for (Map.Entry<String, List<RatingRecord>> entry : es) {
            String parentName = entry.getKey();
            CategoryResp.Category cg = new CategoryResp.Category();
            cg.setName(parentName);
            items.add(cg);
            items.addAll(entry.getValue());
        }
        showCategories(items);
    }

    /**
     * Only acts in "self" mode. It compares the whole ratingJson text with each child id of
     * record.category, and the first child that matches is marked. For example, ratingJson "7"
     * marks the child with id 7, while "[7]" matches no child.
     */
    private void markSelected(RatingRecord record) {
        // 评分方式
        if (!"self".equals(ratingMethod)) {
            return;
        }

        String jsons = record.ratingJson;
        if (StringUtils.isEmpty(jsons)) {
            return;
        }

        // A one-element array holding the whole text, so the loop below runs once.
        String[] strArr = new String[]{jsons};

        CategoryResp.Category category = record.category;
        if (category == null) {
            return;
        }

        List<CategoryResp.Category> list = category.getChilds();
        if (Utility.isNotEmpty(list)) {
            for (String str : strArr) {
                for (CategoryResp.Category cg : list) {
                    if (str.equals(String.valueOf(cg.getId()))) {
                        cg.setIsSelect(1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 使用评分里的数据来填充已选类别
     */
    private void fillSelectedCategories(List<RatingRecord> items) {
        // 填充已选
        if (Utility.isNotEmpty(items)) {
            // For each item, a stored rating with JSON supplies both the score and the text that
            // child ids are searched in; items without one keep their score and get no marks.
            for (RatingRecord csr : items) {
                String json = null;
                RatingRecord record = csr.dormitoryRating;
                if (record != null && record.ratingJson != null) {
                    json = record.ratingJson;
                    csr.setScore(record.getScoreValue());
                }
                // These are the item's own children, unlike markSelected, which looks at the
                // children of item.category.
                List<CategoryResp.Category> list = csr.getChilds();
                if (Utility.isNotEmpty(list) && json != null) {
                    for (CategoryResp.Category cg : list) {
                        // This matches the id as a whole token in the raw JSON text. Only the first
                        // matching child in list order is marked.
                        if (containsId(json, cg.getId().toString())) {
                            cg.setIsSelect(1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when id occurs in json with no letter or digit directly before or after it. For
     * example, in "[12,3]" the id "12" matches, but "2" does not, because its only occurrence
     * follows '1'. An empty id counts as found.
     */
    private static boolean containsId(String json, String id) {
        if (id.isEmpty()) {
            return true;
        }
        int from = json.indexOf(id);
        while (from >= 0) {
            int end = from + id.length();
            boolean startOk = from == 0 || !Character.isLetterOrDigit(json.charAt(from - 1));
            boolean endOk = end == json.length() || !Character.isLetterOrDigit(json.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // Searching again one character past the last hit also finds overlapping occurrences,
            // e.g. "11" in "111" at positions 0 and 1.
            from = json.indexOf(id, from + 1);
        }
        return false;
    }

    protected void loadProjects() {
        // Makes sure the handler exists before each request is sent.
        ensureHandler();
        new DormRatingRequests(getAppContext()).getItemsFromPlace(placeId,
                new WeakRefResponseListener<>(this));
    }

    protected void checkMaxPoint(RatingRecord rule) {
        // 当总分方式为分数模式时，获取每项的最大评分值
        if ("point".equals(ratingMethod)) {
            Integer maxPoint = rule.maxPoint;
        }
    }

    /**
     * The first call creates the adapter, fills it and attaches it to the list; later calls swap
     * the items and refresh.
     */
    protected void showCategories(List items) {
        if (adapter == null) {
            adapter = new ProjectAdapter(getActivity(), ratingMethod,
                    StringUtils.isEmpty(ratingNumber) ? 0 : Integer.valueOf(ratingNumber));
            adapter.setItems(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }
}
