/*
 * Shows a two-column grid of course media related to one group. newInstance puts the group id in
 * the arguments, onCreate reads it back, and onViewCreated builds the grid and requests the data.
 * Only response 1345 updates the adapter.
 */
package cn.soldalix.oem;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.MediaResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.CourseRelatedAdapter;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GridSpaceItemDecoration;

@FragmentName("RelatedFragment")
public class RelatedFragment extends TitleBarFragment {

    private RecyclerView recyclerView;
    private CourseRelatedAdapter adapter;
    private String groupId;
    private CourseManager relatedLogic;

    /**
     * Use this factory so the group id survives fragment recreation through the arguments bundle.
     */
    public static RelatedFragment newInstance(String groupId) {
        RelatedFragment fragment = new RelatedFragment();
        Bundle arguments = new Bundle();
        arguments.putString("group_id", groupId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Creates the CourseManager on first use and reuses it afterwards.
     */
    private CourseManager getRelatedLogic() {
        if (relatedLogic == null)
            relatedLogic = new CourseManager(getAppContext());
        return relatedLogic;
    }

    @Override
    public void onResponse(Response response) {
        // Responses with any other id are ignored, and a null media list leaves the grid
        // unchanged.
        if (response.getRequestInfo().getRequestId() == 1345) {
            MediaResp resp = (MediaResp) response.getData();
            if (resp.getMedias() != null)
                adapter.setItems(resp.getMedias());
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.course_related_fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // groupId stays null when no arguments were set, and that null is what gets sent with the
        // request.
        if (bundle != null)
            groupId = bundle.getString("group_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycleView);
        adapter = new CourseRelatedAdapter();
        recyclerView.setAdapter(adapter);
        // Two columns with 15 dp spacing. The request goes out only after the adapter exists, so
        // onResponse can fill it.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(cn.soldalix.groups.utils.KeyboardUtils.dp2px(getAppContext(),
                15)));
        getRelatedLogic().getCourseAboutInfo(groupId, getWeakListener());
    }
}
