/*
 * Shows a pick list whose contents and source depend on the "category_type" argument, and returns
 * the tapped item as JSON to the caller. onCreate reads the arguments. onActivityCreated picks an
 * adapter for the type and fills it from the "text" argument, from a cache file, or from a cache
 * file plus a network request. handleResponse then refreshes those adapters when replies arrive.
 * Type "m_teach_course" lists MetaData items, types "1" and "142" list categories flat, and type
 * "120" uses a sectioned list built by fillCategories, in which id 0 marks a heading row.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.adapter.SettingsListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择课程
 */
@FragmentName("SelectSujectFragment")
public class SelectSubjectFragment extends PrefListFragment implements KeyValueAdapter.LabelProvider<MetaData>,
        SettingsListAdapter.ItemTypeProvider, SettingsListAdapter.TitleProvider {

    /**
     * Read from "group_number". It is sent with the requests for types "1" and "120", and it is
     * part of the cache file name for every type except "142".
     */
    private String groupNumber;
    /**
     * Read from "category_type". It selects the adapter, request, titles and click handling, and
     * it is dereferenced without a null check, so the argument must be present.
     */
    private String categoryType;             // 类型
    /**
     * For type "120", a null value leaves the list without an adapter, and nothing is requested.
     */
    private String subjectId;

    /**
     * Used only for type "m_teach_course"; its items come from the "text" argument or a 9988
     * reply.
     */
    private KeyValueAdapter<MetaData> metaAdapter;
    /**
     * Flat adapter for types "1" and "142". handleResponse writes a 1280 reply into it.
     */
    private KeyValueAdapter<CategoryResp.Category> categoryAdapter;
    /**
     * Sectioned adapter, created lazily by getSubjectAdapter. Its items are the flattened list
     * from fillCategories.
     */
    private SettingsListAdapter subjectAdapter;
    /**
     * Headings and children flattened by fillCategories; each call replaces it with a new list.
     */
    private ArrayList<CategoryResp.Category> categoryList;
    private CategoryRequestManager dataHelper;  // 我的数据管理器
    /**
     * Shown as the subtitle for type "120".
     */
    private String subjectName;
    /**
     * JSON array of MetaData items, parsed only for type "m_teach_course".
     */
    private String text;

    /**
     * Creates the manager once, from the application context, and reuses it for later requests.
     */
    private CategoryRequestManager getDataHelper() {
        if (dataHelper == null) {
            dataHelper = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return dataHelper;
    }

    /**
     * Creates the sectioned adapter once and registers this fragment as its title and item-type
     * provider, so getTitle and getItemType decide how each row is drawn. Subtitles are turned
     * off.
     */
    private SettingsListAdapter getSubjectAdapter() {
        if (subjectAdapter == null) {
            subjectAdapter = new SettingsListAdapter(getActivity());
            subjectAdapter.setTitleProvider(this);
            subjectAdapter.setShowSubtitle(false);
            subjectAdapter.setTypeProvider(this);
        }
        return subjectAdapter;
    }

    /**
     * Flattens a two-level category reply into one list: each parent that has children becomes a
     * heading entry with id 0, followed by copies of its children. Example: parent A with children
     * a1 (id 7) and a2 (id 8), plus parent B with no children, gives [A/0, a1/7, a2/8], and B is
     * dropped. A null reply or a code other than 1 is ignored, and an empty category list leaves
     * the adapter as it was.
     */
    private void fillCategories(CategoryResp categoryResp) {
        if (categoryResp == null || categoryResp.getCode() != 1) {
            return;
        }
        categoryList = new ArrayList<>();
        ArrayList<CategoryResp.Category> categoryList2 = categoryResp.getCategorys();
        if (categoryList2 == null || categoryList2.isEmpty()) {
            return;
        }
        for (CategoryResp.Category category : categoryList2) {
            if (category == null) {
                continue;
            }
            List<CategoryResp.Category> childs = category.getChilds();
            if (childs == null || childs.isEmpty()) {
                continue;
            }
            // Heading entry. Id 0 is what getItemType and onItemClick use to tell headings from
            // choosable rows.
            CategoryResp.Category category1 = new CategoryResp.Category();
            category1.setName(category.getName());
            category1.setId(0L);
            categoryList.add(category1);
            // Only the name and id of each child are copied into the new entry.
            for (CategoryResp.Category category2 : childs) {
                CategoryResp.Category category3 = new CategoryResp.Category();
                category3.setName(category2.getName());
                category3.setId(category2.getId());
                categoryList.add(category3);
            }
        }
        // getSubjectAdapter sets the field if needed, so the next line can use subjectAdapter
        // directly.
        getSubjectAdapter().setItems(categoryList);
        subjectAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the cache file name for the current user. Type "142" leaves out the group number and
     * subject id, so its cache depends only on user and type; other types also key on group and
     * subject.
     */
    @NonNull
    private String buildRequestUrl(String userId) {
        String fileName;
        if ( categoryType.equals("142")) {
            fileName = CategoryRequestManager.buildFileName(userId, null,
                    null, categoryType, null, null, null, null);
        } else {
            fileName = CategoryRequestManager.buildFileName(userId, groupNumber,
                    null, categoryType, subjectId, null, null, null);
        }
        return fileName;
    }

    /**
     * MetaData rows are labelled with the value of getObj.
     */
    @Override
    public CharSequence getLabel(MetaData metaData) {
        return metaData.getObj();
    }

    /**
     * Replies are ignored once the fragment is detached. Request 1280 fills the flat list, 1324
     * goes to fillCategories, 9988 fills the MetaData list, and other ids go to the base class.
     * Only a null reply or a code other than 1 for 1280 or 9988 reaches a break and falls through
     * to the server message at the end; every other path returns.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1280:{
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp == null || categoryResp.getCode() != 1) {
                    break;
                }
                List<CategoryResp.Category> categories;
                // For type "1", an empty result keeps whatever the cache already showed. For
                // "142", the result is set as received. For other types, the method returns
                // without touching categoryAdapter.
                if (categoryType.equals("1")) {
                    categories = categoryResp.getCategorys();
                    if (categories == null || categories.isEmpty()) {
                        return;
                    }
                } else if (categoryType.equals("142")) {
                    categories = categoryResp.getCategorys();
                }   else {
                    return;
                }
                categoryAdapter.setItems(categories);
                categoryAdapter.notifyDataSetChanged();
                return;
            }
            case 1324:
                fillCategories((CategoryResp) response.getData());
                return;
            case 9988:{
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    break;
                }
                List<MetaData> metaDatas = groupResp.getMetaDatas();
                // An empty MetaData list leaves the current items in place.
                if (metaDatas == null || metaDatas.isEmpty()) {
                    return;
                }
                metaAdapter.setItems(metaDatas);
                metaAdapter.notifyDataSetChanged();
                return;
            }
            default:
                super.handleResponse(response);
                return;
        }
        // Reached only through the break statements above.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Sets up the list for the category type, first showing cached data where the type uses it,
     * then issuing the type's request so handleResponse can refresh the same adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        ensureHandler();
        // MetaData items come only from the "text" argument, with no cache and no request. Empty
        // text or an empty parse result leaves the list without an adapter.
        if (categoryType.equals("m_teach_course")) {
            metaAdapter = new KeyValueAdapter<MetaData>(getActivity(), R.layout.pref_item, false);
            if (StringUtils.isNotEmpty(text)) {
                List<MetaData> metaDatas = Utility.parseArrayList(text, MetaData.class);
                if (Utility.isNotEmpty(metaDatas)){
                    metaAdapter.setLabelProvider(this);
                    listView.setAdapter(metaAdapter);
                    metaAdapter.setItems(metaDatas);
                    metaAdapter.notifyDataSetChanged();
                }
            }
            return;
        }
        // The cache is read for every remaining type, but only types "1" and "142" use the result.
        String fileName = buildRequestUrl(userId);
        CategoryResp categoryResp = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        // Stays 0 unless cached data carries a timestamp. It is sent with the request, and for
        // "142" it is also sent as the "ts" parameter.
        long timekey = 0;
        if (categoryType.equals("1")) {
            categoryAdapter = new KeyValueAdapter<CategoryResp.Category>(getActivity(), R.layout.pref_item, false);
            categoryAdapter.setLabelProvider(new CategoryNameConverter());
            listView.setAdapter(categoryAdapter);
            if (categoryResp != null) {
                List<CategoryResp.Category> categoryList = categoryResp.getCategorys();
                Long ts = categoryResp.getTs();
                // Cached data is shown only when it has a timestamp and a non-empty list;
                // otherwise the list starts empty and the request goes out with timekey 0.
                if (ts != null && categoryList != null && !categoryList.isEmpty()) {
                    timekey = categoryResp.getTs();
                    categoryAdapter.setItems(categoryList);
                    categoryAdapter.notifyDataSetChanged();
                }
            }
            getDataHelper().getCategoryListByGroupAndFlag(userId, timekey, categoryType, groupNumber, true, new WeakRefResponseListener(this));
        } else if (categoryType.equals("120")) {
            subjectAdapter = getSubjectAdapter();
            if (subjectId == null) {
                return;
            } else {
                listView.setAdapter(subjectAdapter);
            }
            getDataHelper().getSubjectEvaluationList(groupNumber, subjectId, getWeakListener());
        } else if (categoryType.equals("142")) {  // 班级点评模板
            categoryAdapter = new KeyValueAdapter<CategoryResp.Category>(getActivity(), R.layout.pref_item, false);
            categoryAdapter.setLabelProvider(new CategoryNameConverter());
            listView.setAdapter(categoryAdapter);
            // Cached items are shown even without a timestamp. With one, timekey is taken from it,
            // and fillCategories also builds the sectioned list in subjectAdapter.
            if (categoryResp != null) {
                ArrayList<CategoryResp.Category> categories = categoryResp.getCategorys();
                categoryAdapter.setItems(categories);
                categoryAdapter.notifyDataSetChanged();
                if (categoryResp.getTs() != null) {
                    timekey = categoryResp.getTs();
                    fillCategories(categoryResp);
                }
            }

            // Finds this group's parent id, then the group under that parent with user type "5".
            // That group's number is sent as "groupId", and nothing is requested when no such
            // group is found.
            ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
            String pId = null;
            if (groupInfo2 != null) {
                pId = groupInfo2.getPId();
            }
            ContentQueries.GroupInfo2 classGroupInfo = ContentQueries.GroupInfo2.findByPIdUserType(getActivity(), ClassTreeContract.GUris.gUri, pId, getCurrentUserId(),"5");
            if (classGroupInfo == null) {
                return;
            }
            String classNumber = classGroupInfo.getNumber();

            // LinkedHashMap keeps the parameters in the order groupId, ts, type.
            Map<String, String> comment = new LinkedHashMap<String, String>();
            comment.put("groupId", classNumber);
            comment.put("ts", String.valueOf(timekey));
            comment.put("type", "142");
            getDataHelper().getCategoryNewListByMap(comment, getCurrentUserId(), timekey, "142", true, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are read only when arguments exist; without a bundle, categoryType stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupNumber = bundle.getString("group_number");
            categoryType = bundle.getString("category_type");
            subjectId = bundle.getString("subject_id");
            subjectName = bundle.getString("subject_name");
            text = bundle.getString("text");
        }
    }

    /**
     * Clicks on header rows are ignored. MetaData rows are returned through toJsonString and
     * category rows through toJson. For type "120", heading rows (id 0) cannot be chosen. The JSON
     * goes back under "text" via setResultAndFinish.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int headerCount = listView.getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        String json = null;
        if (categoryType.equals("m_teach_course")) {
            Object obj = parent.getItemAtPosition(position);
            MetaData metaData = ((MetaData) obj);
            json = metaData.toJsonString();
        } else {
            CategoryResp.Category category;
            if (categoryType.equals("1")) {
                Object o = parent.getItemAtPosition(position);
                category = (CategoryResp.Category) o;
            } else if (categoryType.equals("120")){
                Object o = parent.getItemAtPosition(position);
                category = (CategoryResp.Category) o;
                String categoryId = String.valueOf(category.getId());
                // Id 0 marks a heading entry created by fillCategories; tapping it does nothing.
                if (categoryId.equals("0")) {
                    return;
                }
            } else {
                Object o = parent.getItemAtPosition(position);
                category = (CategoryResp.Category) o;
            }
            json = category.toJson();
        }
        // A null JSON from the item ends the click without setting a result.
        if (json == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("text", json);
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only type "120" shows a subtitle: the subject name.
        if (categoryType.equals("120")) {
            UIAction.setSubTitleText(this, subjectName);
        }
    }

    /**
     * Supplies a string resource for types "142" and "120", and the base class value for all
     * others.
     */
    @Override
    protected int popFragment() {
        if (categoryType.equals("142")){
            return R.string.commend_toast;
        } else if (categoryType.equals("120")) {
            return R.string.subject_mearsure_knowledge_map_hint;
        } else {
            return super.popFragment();
        }
    }

    /**
     * Returns 0 for heading entries (id 0) and 1 for choosable rows. With [A/0, a1/7], position 0
     * gives 0 and position 1 gives 1.
     */
    @Override
    public int getItemType(int position) {
        CategoryResp.Category category = (CategoryResp.Category) getSubjectAdapter().getItem(position);
        String categoryId = String.valueOf(category.getId());
        if (categoryId.equals("0")) {
            return 0;
        }
        return 1;
    }

    /**
     * Labels category rows in the flat list by their name.
     */
    private class CategoryNameConverter implements KeyValueAdapter.LabelProvider<CategoryResp.Category> {
        @Override
        public CharSequence getLabel(CategoryResp.Category category) {
            return category.getName();
        }
    }

    @Override
    public String getTitle(int position) {
        // A null name is shown as empty text.
        CategoryResp.Category category = (CategoryResp.Category) subjectAdapter.getItem(position);
        String name = category.getName();
        return StringUtils.nullToEmpty(name);
    }

    @Override
    protected int finishActivity() {
        // Type "120" supplies the pref_sub_list_view layout; other types use the base class value.
        if (categoryType.equals("120")) {
            return R.layout.pref_sub_list_view;
        }
        return super.finishActivity();
    }

    @Override
    protected int getTitleResId() {
        // Type "120" and type "142" have their own titles; every other type uses the course
        // selection title.
        if (categoryType.equals("120")) {
            return R.string.subject_mearsure_knowledge_map;
        } else if (categoryType.equals("142")) {
            return R.string.select_text_temple_title;
        } else {
            return R.string.select_course_title;
        }
    }
}
