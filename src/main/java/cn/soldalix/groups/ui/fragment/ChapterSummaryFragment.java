/*
 * Lists the categories of one resource model and opens a message search for a tapped category.
 * Arguments read in onCreate drive the rest. The view setup picks the title from resourceModel,
 * and onActivityCreated loads categories, first from a cache file and then from the network. Model
 * "2" requests units and "1" requests knowledge points; for any other model nothing is loaded.
 * Replies 1290 and 1291 feed showCategories, which fills the one lazily made adapter that is also
 * set on the list.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 目录和章节
 */
@FragmentName("ChapterSummaryFragment")
public class ChapterSummaryFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;
    private String categoryId;
    private String categoryName;
    private String resourceModel;
    private ListView listView;
    private CategoryListAdapter adapter;

    /**
     * Returns the single adapter, creating it with arrows shown on first use. The list setup and
     * showCategories both go through here, so they share one instance.
     */
    private CategoryListAdapter popFragment(){
        if(adapter==null){
            adapter = new CategoryListAdapter(getActivity());
            adapter.setShowArrow(true);
        }
        return adapter;
    }

    /**
     * Maps resourceModel to the title text: "2" gives the course label, "1" the language-points
     * label, and anything else, including null, an empty title.
     */
    private String finishActivity(){
        if("2".equals(resourceModel)){
            return getString(R.string.from_course);
        }else if("1".equals(resourceModel)){
            return getString(R.string.from_language_points);
        }
        return "";
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    /**
     * Both branches read the same cache key, built only from user, group number, message type and
     * category id, so unit and knowledge results share one cache file name. The cached list is
     * shown first, then a fresh request is sent whose reply arrives in onRequestResponse.
     */
    protected void loadCategories(String currentUserId, String groupNumber, String categoryId, String messageType) {
        if("2".equals(resourceModel)){
            String fileName = CategoryRequestManager.buildFileName(currentUserId, groupNumber, null, messageType, null, null, categoryId, (String) null);
            CategoryResp cr = Utility.readCacheFile(getActivity(), currentUserId, fileName, CategoryResp.class);
            // A cached response is used only when its code is 1.
            if(cr != null && cr.getCode() ==1){
                showCategories(cr.getCategorys());
            }
            ensureHandler();
            new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryQueryUnit(currentUserId, groupNumber,
                    categoryId, messageType, true, new WeakRefResponseListener(this));
        }else if("1".equals(resourceModel)){
            String fileName = CategoryRequestManager.buildFileName(currentUserId, groupNumber, null, messageType, null, null, categoryId, (String) null);
            CategoryResp cr = Utility.readCacheFile(getActivity(), currentUserId, fileName, CategoryResp.class);
            if(cr != null && cr.getCode() ==1){
                showCategories(cr.getCategorys());
            }
            ensureHandler();
            new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryQueryKnowledge(currentUserId,groupNumber,
                    categoryId, messageType, true, new WeakRefResponseListener(this));
        }
    }

    /**
     * Null or empty lists are ignored, so an empty reply keeps the previous items on screen.
     */
    public void showCategories(List<CategoryResp.Category> categorys) {
        if (categorys != null && !categorys.isEmpty()) {
            CategoryListAdapter adapter = popFragment();
            adapter.setItems(categorys);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A failed 1290 or 1291 reply shows a message and stops. A successful one is shown and then,
     * like every other id, passed on to the parent handler.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1290:
            case 1291: {
                CategoryResp response1 = (CategoryResp) response.getData();
                if(response1 == null || response1.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showCategories(response1.getCategorys());
            }
            break;
        }
        super.onRequestResponse(response);
    }

    /**
     * Runs after onCreate and onViewCreated in the fragment lifecycle, so the arguments and the
     * list adapter are already in place when loading starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String currentUserId = getCurrentUserId();
        loadCategories(currentUserId, groupNumber, categoryId, messageType);
    }

    /**
     * Only the left title button is handled, and it acts as a back press.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if ((id == R.id.title_left_img_btn)) {
            getActivity().onBackPressed();
        }
    }

    /**
     * getArguments() must be non-null here. Each missing key leaves its field null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        messageType = bundle.getString("message_type");
        categoryId = bundle.getString("category_id");
        categoryName = bundle.getString("category_name");
        resourceModel = bundle.getString("resource_model");
    }

    /**
     * Taps on header rows are ignored. Position minus header count below zero marks a header; for
     * example, position 0 with one header gives -1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            if ((position - ((ListView) parent).getHeaderViewsCount()) < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Categories without an id do not open a search. Otherwise the search options carry this
        // group's values plus the tapped category's name and id, with search type 5.
        if(category != null&&category.getId() !=null){
            String categoryId = String.valueOf(category.getId());
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType,groupName, category.getName(), categoryId);
            options.setSearchType(5);
            options.setMessageType(messageType);
            startActivity(SearchMessage.createIntentWithOptions(getActivity(),options));
        }
    }

    /**
     * Sets up the back button, title and subtitle, wires item clicks to this fragment and attaches
     * the shared adapter before any data arrives. The default empty view covers models that load
     * nothing.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view,R.drawable.ic_back, this);
        UIAction.setTitleText(this,finishActivity());
        UIAction.setSubTitleText(this,StringUtils.nonNull(categoryName));
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        UIAction.setEmptyViewDefault(listView, getActivity(),null);
        listView.setAdapter(popFragment());
    }
}
