/*
 * Shows the exam arrangements attached to a message. onActivityCreated wires an
 * EnhanceSectionAdapter to this fragment, which answers each row's type, title, subtitle and
 * visibility. It then requests the settings for the message id. A reply with code 1 is flattened
 * into one row list: each arrangement contributes a header row followed by its own seat rows.
 * Tapping a header opens that arrangement's subjects, and tapping a seat opens its seat details.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ReexamData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.EnhanceSectionAdapter;
import cn.soldalix.groups.ui.adapter.SettingsListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 智学考试安排页面
 */
@FragmentName("TestingArrangeByIntelligentFragment")
public class TestingArrangeFragment2 extends BaseListFragment
        implements SettingsListAdapter.ItemTypeProvider, SettingsListAdapter.TitleProvider,
        SettingsListAdapter.SubtitleProvider, SettingsListAdapter.VisibilityProvider {

    /**
     * Shown in the list header's value only after a non-empty arrangement list arrives.
     */
    private String title;

    private String msgId;

    private SettingsListAdapter adapter;

    /**
     * Kept so a header row's subjectId can be turned back into its arrangement on click.
     */
    private List<ReexamData> arrangeList;

    private TextView valueText;

    @Override
    protected int getTitleResId() {
        return R.string.testing_arrage_title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            msgId = arguments.getString("msg_id");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initHeaderView();
    }

    private void initHeaderView() {
        // The header is added here, before onActivityCreated sets the adapter, which older
        // ListView versions require.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, listView, false);
        view.findViewById(R.id.arrow).setVisibility(View.GONE);

        TextView key = (TextView) view.findViewById(R.id.key);
        valueText = (TextView) view.findViewById(R.id.value);
        valueText.setMaxLines(1);
        valueText.setEllipsize(TextUtils.TruncateAt.END);
        key.setText(getString(R.string.testing_arrage_test_name));

        listView.addHeaderView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set before the msgId check, so the list has an adapter even when the
        // screen is closing.
        adapter = new EnhanceSectionAdapter(getActivity());
        adapter.setTypeProvider(this);
        adapter.setLayoutRes(R.layout.pref_item_a);
        adapter.setTitleProvider(this);
        adapter.setSubtitleProvider(this);
        adapter.setVisibilityProvider(this);
        listView.setAdapter(adapter);
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
            return;
        }
        ensureHandler();
        // The reply returns through the weak listener to onResponse.
        MessageManager.getInstance(getActivity()).getAccumulateSetting(msgId, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // header rows are ignored; getItemAtPosition expects the raw list position
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        // A null campusId marks a header row. For example, the header built for the second
        // arrangement has subjectId 1, so tapping it serializes arrangeList.get(1).subjects as
        // JSON for the subjects screen.
        ReexamData.ExamSeatInfo item = (ReexamData.ExamSeatInfo) parent.getItemAtPosition(position);
        Intent intent = null;
        if (item.campusId == null) {
            List<ReexamData.ExamSeatInfo> list = arrangeList.get(item.subjectId).subjects;
            String content = GsonUtil.getGson().toJson(list);
            intent = NormalActivity.newExamSubjectsIntent(getActivity(), content);
        } else {
            String name = StringUtils.joinNonEmpty(new String[]{item.campusName, item.examPlaceName});
            intent = NormalActivity.newExamSeatIntent(getActivity(), item.seat, name);
        }
        startActivity(intent);
    }

    @Override
    public void onResponse(Response response) {
        // A reply that arrives after the fragment is detached is dropped before any view or
        // resource is used.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 1098) {
            super.onResponse(response);
            return;
        }
        ReexamData data = (ReexamData) response.getData();
        if (data == null || data.getCode() != 1) {
            // Failed or null replies are dropped without any message, and the list stays as it
            // was.
            return;
        }
        showArrangeList(data.getReexamVos());
    }

    public void showArrangeList(List<ReexamData> list) {
        // The list is stored before the empty check, so an empty reply still replaces what
        // onItemClick looks up.
        arrangeList = list;
        if (arrangeList == null || arrangeList.isEmpty()) {
            return;
        }
        int i = 0;
        List<ReexamData.ExamSeatInfo> result = new LinkedList<>();
        for (ReexamData item : arrangeList) {
            // section header row: no campusId, subjectId points back into arrangeList
            ReexamData.ExamSeatInfo header = new ReexamData.ExamSeatInfo();
            header.subjectId = i;
            // The header copies campus and grade from the first seat. With no seats it carries
            // only subjectId. For example, two arrangements with 2 and 0 seats give the rows
            // header0, seat, seat, header1.
            if (!item.reexams.isEmpty()) {
                ReexamData.ExamSeatInfo seat = item.reexams.get(0);
                header.campusName = seat.campusName;
                header.gradeName = seat.gradeName;
            }
            result.add(header);
            result.addAll(item.reexams);
            ++i;
        }
        // The title is filled only when at least one arrangement exists.
        valueText.setText(StringUtils.nullToEmpty(title));
        adapter.setItems(result);
        adapter.notifyDataSetChanged();
    }

    /**
     * Seats (non-null campusId) are type 1 and headers are type 0.
     */
    @Override
    public int getItemType(int position) {
        ReexamData.ExamSeatInfo seat = (ReexamData.ExamSeatInfo) adapter.getItem(position);
        if (seat.campusId != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String getTitle(int position) {
        ReexamData.ExamSeatInfo item = (ReexamData.ExamSeatInfo) adapter.getItem(position);
        switch (adapter.getItemViewType(position)) {
            case 0:
                // A header row's title is its campus and grade, joined from whichever of the two
                // are non-empty.
                return StringUtils.joinNonEmpty(new String[]{item.campusName, item.gradeName});
            case 1:
                return item.campusId != null
                        ? StringUtils.joinNonEmpty(new String[]{item.campusName, item.examPlaceName}) : null;
        }
        return null;
    }

    @Override
    public String getSubtitle(int position) {
        ReexamData.ExamSeatInfo item = (ReexamData.ExamSeatInfo) adapter.getItem(position);
        // Header rows get the exam-time label as subtitle, and seat rows get an empty one.
        if (item.campusId == null) {
            return getString(R.string.testing_arrage_test_time);
        }
        return "";
    }

    @Override
    public boolean isVisible(int position) {
        // Every row is reported visible.
        return true;
    }
}
