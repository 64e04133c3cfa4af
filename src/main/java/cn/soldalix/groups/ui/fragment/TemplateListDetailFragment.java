/*
 * Shows the details of an evaluation template. Optional header rows show the title, subjects,
 * evaluation method and results, and a section header shows the total score. Below them is a flat
 * list of categories, each followed by its subcategories. onActivityCreated binds a cached copy
 * first when one exists, then requests fresh details; a reply with request id 1306 binds again.
 * The headers are added only on the first bind. Header rows open the subject and result screens,
 * and the right title button returns rightButtonText to the caller.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.GroupCategory;
import cn.soldalix.groups.logic.transport.data.TemplateData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

@FragmentName("TemplateListDatialFragment")
public class TemplateListDetailFragment extends BaseFragment implements OptionPicker.OnOptionSelectedListener, View.OnClickListener {
    private ListView listView;
    /**
     * Set after the first addHeaders call so a later bind, such as the network reply after a
     * cached bind, does not add duplicate headers; the header contents therefore stay as first
     * bound.
     */
    private boolean headerAdded;

    private View emptyView;

    /**
     * Reused across binds: bindDetail clears and refills it instead of making a new list.
     */
    private List<TemplateData.Template.TemplateCategory> items;

    private TemplateItemAdapter adapter;

    private TextView evaluationMethodView;

    private String templateId;

    private String messageType;

    private TemplateData.Template detail;

    private String groupNumber;

    /**
     * Captured from the template's extension in addHeaders and handed to the subjects screen from
     * onClick.
     */
    private String subjectsJson;

    /**
     * Captured in addHeaders and serialized to JSON when the results row is tapped.
     */
    private List<TemplateData.Template.TemplateMetaData> results;

    /**
     * Taken from the "text" argument; the right button returns it only when it is non-empty.
     */
    private String rightButtonText;

    private CourseManager logic;

    private void addHeaders(TemplateData.Template d) {
        if (headerAdded) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Each optional header row is added only when its template field is non-empty.
        if (!StringUtils.isEmpty(d.getTitle())) {
            View v = inflater.inflate(R.layout.pref_item_a, listView, false);
            v.findViewById(R.id.arrow).setVisibility(View.GONE);
            UIAction.setKeyTextRes(v, R.string.template_name);
            TextView textView = (TextView) v.findViewById(R.id.value);
            textView.setSingleLine(false);
            textView.setText(StringUtils.nullToEmpty(d.getTitle()));
            listView.addHeaderView(v, null, false);
        }

        subjectsJson  = d.getExtension();
        if (!StringUtils.isEmpty(subjectsJson)) {
            // The extension is parsed as a JSON list of GroupCategory, and its size is shown as
            // the subject count.
            List<GroupCategory> subjectList = new Gson().fromJson(subjectsJson, new TypeToken<List<GroupCategory>>() {}.getType());
            View v = inflater.inflate(R.layout.pref_item_a, listView, false);
            UIAction.setKeyTextRes(v, R.string.evaluation_subjects);
            TextView textView = (TextView) v.findViewById(R.id.value);
            textView.setText(getString(R.string.evaluation_subjects_count, subjectList.size()));
            v.setOnClickListener(this);
            // The tag string is how onClick tells this row apart from the results row.
            v.setTag("template_eva_subject");
            listView.addHeaderView(v, null, false);
        }

        if (!StringUtils.isEmpty(d.getExtensionType())) {
            View v = inflater.inflate(R.layout.pref_item_a, listView, false);
            UIAction.setKeyTextRes(v, R.string.evaluation_method);
            v.findViewById(R.id.arrow).setVisibility(View.GONE);
            evaluationMethodView = (TextView) v.findViewById(R.id.value);
            // Extension type "5" shows the first method label; any other non-empty value shows the
            // second.
            evaluationMethodView.setText(StringUtils.isEqual(d.getExtensionType(), "5") ? R.string.evaluation_method_first : R.string.evaluation_method_second);
            listView.addHeaderView(v, null, false);
        }

        results = d.getMetaDatas();

        // The results row is skipped when there are no results or when the message type is "1315"
        // or "1316".
        if (results != null && !results.isEmpty() && !"1315".equals(messageType) && !"1316".equals(messageType)) {
            View v = inflater.inflate(R.layout.pref_item_a, listView, false);
            UIAction.setKeyTextRes(v, R.string.evaluation_results);
            TextView valueView = (TextView) v.findViewById(R.id.value);
            valueView.setText(getString(R.string.evaluation_results_grade, results.size()));
            v.setOnClickListener(this);
            v.setTag("template_eva_result_detial");
            UIAction.setBackgroundKeepPadding(v, R.drawable.bg_pref_item_divider_none);
            listView.addHeaderView(v, null, false);
        }

        // The score section header is always added, as the last header above the category rows.
        View headerView = inflater.inflate(R.layout.list_read_section_item, listView, false);
        ((TextView) headerView.findViewById(R.id.section_title)).setText(R.string.evaluation_content);
        ((TextView) headerView.findViewById(R.id.push_count)).setText(
                this.getString(R.string.publish_subject_measurement_value, String.valueOf(d.getScore())));
        listView.addHeaderView(headerView, null, false);
        headerAdded = true;
    }

    /**
     * Rebuilds the rows from a template reply. On the first bind the headers are added before the
     * adapter is set on the list.
     */
    private void bindDetail(TemplateData d) {
        detail = d.getTemplate();
        List<TemplateData.Template.TemplateCategory> cs = items;
        if (cs == null) {
            cs = items = new ArrayList<>();
        } else {
            cs.clear();
        }

        if (detail != null) {
            addHeaders(detail);
            List<TemplateData.Template.TemplateCategory> tempCs = detail.getCategories();
            if (tempCs != null && !tempCs.isEmpty()){
                // Each category is added, followed by its subcategories converted to categories
                // with a string id. For example, a category with two children yields three
                // consecutive rows.
                for (TemplateData.Template.TemplateCategory childs : tempCs) {
                    List<TemplateData.Template.TemplateCategory.TemplateSubCategory> subCs = childs.getChilds();
                    cs.add(childs);

                    if (subCs != null && !subCs.isEmpty()) {
                        for (TemplateData.Template.TemplateCategory.TemplateSubCategory temp : subCs) {
                            TemplateData.Template.TemplateCategory sc = new TemplateData.Template.TemplateCategory();
                            sc.setCategoryId(String.valueOf(temp.getId()));
                            sc.setName(temp.getName());
                            sc.setValue(temp.getValue());
                            sc.setSerialNumber(temp.getSerialNumber());
                            cs.add(sc);
                        }
                    }
                }
            }
        }

        // The empty view also shows when the template itself is null, because no rows are added
        // then.
        emptyView.setVisibility(cs.isEmpty() ? View.VISIBLE : View.GONE);

        // The first bind creates and attaches the adapter; later binds reuse it and only notify it
        // of the change.
        TemplateItemAdapter adapter2 = adapter;
        if (adapter2 == null) {
            adapter2 = adapter = new TemplateItemAdapter(getActivity());
            adapter2.setData(cs);
            listView.setAdapter(adapter2);
        } else {
            adapter2.setData(cs);
            adapter2.notifyDataSetChanged();
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.template_detial_pref_list_view, container, false);
    }

    /**
     * Option picks are ignored.
     */
    @Override
    public void onOptionSelected(OptionPicker view, OptionPicker.OptionItem item) {

    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 1306:
                TemplateData d = (TemplateData) response.getData();
                // On failure the server message is shown, and any cached rows already bound stay
                // visible.
                if (d == null || d.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                bindDetail(d);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached details are shown at once when the cache file exists; the request below then
        // refreshes them.
        String f = CourseManager.buildCourseFileName(getCurrentUserId(), "template_datial", groupNumber, templateId);
        TemplateData d = Utility.readCacheFile(getActivity(), getCurrentUserId(), f, TemplateData.class);
        if (d != null) {
            bindDetail(d);
        }

        ensureHandler();
        getLogic().queryTemplateDetail(getCurrentUserId(), "template_datial", true, templateId, groupNumber, new WeakRefResponseListener(this));
    }

    private class TemplateItemAdapter extends BaseListAdapter2<TemplateData.Template.TemplateCategory> {

        /**
         * Caches a row's views so recycled rows avoid repeated lookups.
         */
        public  class  TemplateViewHolder {
            TextView title;

            TextView content;

            TextView value;

            ImageView arrow;
        }

        public TemplateItemAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            TemplateViewHolder holder;
            if (convertView == null) {
                holder = new TemplateViewHolder();
                view = getInflater().inflate(R.layout.pref_template_item, parent, false);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.value = (TextView) view.findViewById(R.id.value);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TemplateViewHolder) view.getTag();
            }
            TemplateData.Template.TemplateCategory item = getItem(position);
            bindView(holder, item, position);
            return view;
        }

        /**
         * Hides the arrow and content views and shows the serial number and name in one line, with
         * null parts as empty strings. For example, serial "1" and name "X" give "1 X".
         */
        public void bindView(TemplateViewHolder holder, TemplateData.Template.TemplateCategory item, int position){
            holder.arrow.setVisibility(View.GONE);
            holder.content.setVisibility(View.GONE);
            holder.title.setSingleLine(false);
            holder.title.setText(StringUtils.nullToEmpty(item.getSerialNumber()) + " " + StringUtils.nullToEmpty(item.getName()));
            holder.title.setTextColor(context.getResources().getColor(R.color.pref_item_key_normal));

            // The value is formatted through a string resource, with a null value shown as empty.
            holder.value.setText(TemplateListDetailFragment.this.getString(R.string.publish_subject_measurement_value,
                    StringUtils.nullToEmpty(item.getValue())));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // With no text supplied, the right button does nothing.
            if (StringUtils.isEmpty(rightButtonText)) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("text", rightButtonText);
            setResultAndFinish(intent);
        } else if (id == R.id.item) {
            // Header rows carry string tags set in addHeaders that choose the screen to open.
            String name = (String) v.getTag();
            if ("template_eva_subject".equals(name)) {
                startActivity(NormalActivity.createEvaluationSubjectsIntent(getActivity(), subjectsJson));
            } else {
                if ("template_eva_result_detial".equals(name)) {
                    // With no results captured, the tap is ignored.
                    if (results == null) {
                        return;
                    }
                    String json =  GsonUtil.getGson().toJson(results);
                    startActivity(NormalActivity.createEvaluationResultsIntent(this.getActivity(),json));
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments are optional; messageType stays null unless its key is present, which keeps
        // the results row eligible.
        if (bundle != null) {
            if (bundle.containsKey("message_type")) {
                messageType = bundle.getString("message_type");
            }
            templateId = bundle.getString("template_id");
            groupNumber = bundle.getString("group_number");
            rightButtonText = bundle.getString("text");
        }
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(parentView, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_class_eva_template);
        UIAction.setLeftImageButton(parentView, R.drawable.ic_back, this);
        // The right button is always shown, but it returns a result only when rightButtonText is
        // set.
        UIAction.setRightImageButton(parentView, R.drawable.ic_ok, this);
        listView = (ListView) parentView.findViewById(R.id.list);
        emptyView = parentView.findViewById(R.id.empty_view);
    }

    /**
     * Built once on first use with the application context.
     */
    private CourseManager getLogic() {
        if (logic == null) {
            logic = new CourseManager(getActivity().getApplicationContext());
        }
        return logic;
    }
}
