/*
 * Shows a paged list of templates from CourseManager.queryTemplateLists and returns a chosen
 * template's content to the caller as the "text" result. onCreate reads the group number and
 * message type and resolves contentKey from the group number. onViewCreated sets the title and
 * wires the list, and onActivityCreated shows the cached page first, then loads from the network.
 * Each reply goes through handleResponse to showTemplates, which merges the templates into items
 * and stores the offset and lastId that onLoadMore uses for the next request. The row preview
 * button opens a preview screen, and text returned from it is passed back in the same way.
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
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.TemplatePageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("TemplateListFragment")
public class TemplateListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, MGSwipeRefreshListView.RefreshListener {

    private String groupNumber;
    private MGSwipeRefreshListView listView;
    private View emptyView;

    private List<TemplatePageResp.Template> items;
    private TemplateAdapter adapter;
    private String contentKey;

    /** 当前页 */
    private Integer offset;
    /** 是否还有下一页 */
    private Integer lastId;
    private CourseManager templateApi;
    private String messageType;

    /**
     * The fixed list name goes into both the request and the cache file name, tying the cached
     * page to this list.
     */
    public String popFragment(){
      return  "template_list";
    }
    /**
     * Created on first use with the application context and reused for both the first load and
     * load-more.
     */
    private CourseManager getTemplateApi(){
        if (templateApi == null){
            templateApi = new CourseManager(getActivity().getApplicationContext());
        }
        return templateApi;
    }
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {

    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        // Load-more needs a last item with a non-null, non-zero id; otherwise nothing is
        // requested, and the id itself is only checked, not sent.
        if (items == null || items.isEmpty()) {
            return;
        }
        TemplatePageResp.Template last = items.get(items.size() - 1);
        if (last == null) {
            return;
        }
        Long nextId = last.getId();
        if (nextId == null || nextId == 0) {
            return;
        }
          ensureHandler();
        // The offset sent is the current page reported by the last network reply, or null before
        // any reply has arrived.
        getTemplateApi().queryTemplateLists(getCurrentUserId(),popFragment(), contentKey,
                  messageType, offset, true, new WeakRefResponseListener(this));
    }

    public ListView getListView() {
        return listView.getRefreshableView();
    }
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // The same request ID covers both the first load and load-more, so showTemplates decides
        // whether to append or replace.
        if (requestId == 1305) {
            TemplatePageResp templatePageResp = (TemplatePageResp) response.getData();
            if (templatePageResp != null && (templatePageResp.getCode() == 1)) {
                showTemplates(false, templatePageResp);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String key = CourseManager.buildCourseFileName(getCurrentUserId(), popFragment(),contentKey ,"");
        // Reads the page cached under a key built from the same user, list name and content key as
        // the request.
        TemplatePageResp templates = Utility.readCacheFile(getActivity(), getCurrentUserId(), key,TemplatePageResp.class);
        // The network load always follows, even when the cache had templates.
        if(templates != null) {
            showTemplates(true, templates);
        }
        loadTemplates();
    }

    private void loadTemplates() {
        ensureHandler();
        getTemplateApi().queryTemplateLists(getCurrentUserId(),popFragment(),contentKey,
                messageType, offset, true, new WeakRefResponseListener(TemplateListFragment.this));
    }
    private void showTemplates(boolean isCache, TemplatePageResp pageResp) {
        List<TemplatePageResp.Template> courseList = pageResp.getTemplates();
        if (courseList != null && !courseList.isEmpty()) {
            if (items == null) {
                items = new ArrayList<>();
            }

            // A network page whose currentPage is 2 clears the list before adding, replacing the
            // cached rows; other pages append. For example, 10 cached rows plus a page-2 reply of
            // 10 gives 10, and a following page-3 reply of 10 gives 20.
            if (!isCache && pageResp.getCurrentPage() != null && pageResp.getCurrentPage() == 2) {
                items.clear();
            }
            // The clear and append run only when the reply has templates, so an empty page keeps
            // the current rows.
            items.addAll(courseList);
        }

        if (items == null || items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // Load-more state is reset after every page, cached or not, so the next scroll can trigger
        // a request again.
        listView.resetLoadMore();

        // Cached pages never change offset or lastId, so paging follows only network replies; a
        // missing currentPage sets offset to 0.
        if (!isCache) {
            offset = (pageResp.getCurrentPage() == null ? 0 : pageResp.getCurrentPage());
            lastId = pageResp.getHasNextPage();
        }

        // lastId holds the server's has-next-page value: null or DISABLED turns load-more off and
        // hides its footer, and any other value turns it on.
        if ((lastId != null && lastId.equals(Constants.ToggleFlag.DISABLED)) || lastId == null) {
            listView.setCanLoadMore(false);
            listView.setNoMore(null);
            listView.setLoadMoreVisible(false);
        } else {
            listView.setCanLoadMore(true);

        }
        // finishActivity returns the same lazily created adapter that onViewCreated attached, so
        // updating it refreshes the visible list.
        TemplateAdapter adapter = finishActivity();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private TemplateAdapter finishActivity() {
        if (adapter == null) {
            adapter = new TemplateAdapter(getActivity(),messageType);
        }
        return adapter;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The message type, read in onCreate, picks one of two title strings.
        if("1312".equals(messageType) || "1313".equals(messageType)){
            UIAction.setTitleRes(this, R.string.select_auto_record_temple_title);
        }else {
            UIAction.setTitleRes(this, R.string.select_eva_template);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        emptyView = view.findViewById(R.id.empty_view);
        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // Pull-to-refresh is off; new pages come only from load-more.
        listView.setCanRefresh(false);
        // messageType is already set here because onCreate runs before onViewCreated, and the
        // adapter keeps it to decide whether content is shown.
        listView.setAdapter(finishActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupNumber = bundle.getString("group_number");
            messageType = bundle.getString("message_type");
            // contentKey takes two lookups: the group number gives a parent id, then the number
            // for the current user under that parent id. Without arguments, groupNumber,
            // messageType and contentKey all stay null.
            contentKey = ContentQueries.GroupInfo2.getNumberByUserPId(getActivity(), ClassTreeContract.GUris.gUri, getCurrentUserId(),
                    ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TemplatePageResp.Template t = (TemplatePageResp.Template) parent.getItemAtPosition(position);
        // Templates without an id or with empty content end the tap without setting a result.
        if (t == null || t.getId() == null) {
            return;
        }
        String noteInfo = t.getContent();
        if (StringUtils.isEmpty(noteInfo)) {
            return;
        }

        Intent data = new Intent();
        data.putExtra("text", noteInfo);
        setResultAndFinish(data);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.value) {
            // The tag is the template set on this button in getItemView.
            TemplatePageResp.Template t = (TemplatePageResp.Template) v.getTag();
            if (t == null) {
                return;
            }
            Intent intent = NormalActivity.getTemplatePreviewIntent(getActivity(), String.valueOf(t.getId()), contentKey, messageType);
            intent.putExtra("text", t.getContent());
            // Request code 100 is the case onActivityResult turns into this screen's result.
            startActivityForResult(intent, 100);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // An OK result without data returns early and is not passed to the superclass.
            if (data == null) {
                return;
            }
            switch (requestCode) {
                case 100: {
                    String text = data.getStringExtra("text");
                    // Empty preview text keeps this screen open; non-empty text is returned and
                    // both screens close.
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("text", text);
                    setResultAndFinish(intent);
                    return;
                }

            }
        }

        // Non-OK results and other request codes reach the superclass here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class TemplateAdapter extends BaseListAdapter2<TemplatePageResp.Template> {

        private String typeCode;

        public TemplateAdapter(Context context, String typeCode) {
            super(context);
            this.typeCode = typeCode;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            TemplateViewHolder vh;

            if (convertView == null) {
                vh = new TemplateViewHolder();

                convertView = getInflater().inflate(R.layout.pref_template_item, parent, false);
                vh.titleView = (TextView) convertView.findViewById(R.id.title);
                vh.contentView = (TextView) convertView.findViewById(R.id.content);
                vh.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(vh);
            } else {
                vh = (TemplateViewHolder) convertView.getTag();
            }
            UIAction.setBackgroundKeepPadding(convertView, getDividerResId(position));
            TemplatePageResp.Template t = getItem(position);

            vh.titleView.setText(StringUtils.nullToEmpty(t.getTitle()));
            // For message types "1315" and "1316" the content line is hidden and only the title is
            // shown.
            if ("1315".equals(typeCode) || "1316".equals(typeCode)) {//不展示内容
                vh.contentView.setVisibility(View.GONE);

            } else {
                vh.contentView.setVisibility(View.VISIBLE);
                vh.contentView.setText(StringUtils.nullToEmpty(t.getContent()));

            }
            vh.valueView.setText(R.string.template_preview);
            // Every row's preview button shares the fragment as its listener, and onClick finds
            // the row's template through the tag.
            vh.valueView.setOnClickListener(TemplateListFragment.this);
            vh.valueView.setTag(t);
            return convertView;
        }

        @Override
        protected int getDividerResId(int position) {
            // The last row uses the background without a divider, and every other row gets a
            // divider.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            } else {
                return R.drawable.bg_pref_item_divider;
            }
        }

        public class TemplateViewHolder {
            TextView titleView;
            TextView valueView;
            TextView contentView;
        }
    }
}
