package app.jallania;

import android.content.Intent;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AppResp;
import cn.soldalix.groups.logic.transport.data.AppResp.AppInfo2;
import cn.soldalix.architecture.comm_curriculum.BaseCurriculumSynopsisFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment.SearchOptions;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

@FragmentName("ChildJallaNiaFragment")
public class ChildJallaNiaFragment extends BaseCurriculumSynopsisFragment {

    /**
     * Boxed and null until onSynopsisLoaded receives an app.
     */
    private Integer jallaNiaStatus;
    @Override
    protected void onSynopsisLoaded(AppResp appData) {
        AppInfo2 app = appData.getApp();
        // Without app info, jallaNiaStatus stays null and the buttons keep the state the base
        // layout gave them.
        if (app == null) {
            return;
        }

        String introduces = app.getDescription();
        Utility.loadHtmlContent(webView,introduces);

        jallaNiaStatus = app.getIsOpen();
        // getIsOpen must not be null, because comparing it to 0 unboxes it. Status 0 shows the
        // free-read button; any other value relabels the subscribe button.
        if (jallaNiaStatus == 0) {
            freeReadButton.setVisibility(View.VISIBLE);
        } else {
            subscribeButton.setText(R.string.enter_course);
        }

        indexView.setVisibility(View.VISIBLE);
        subscribeButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSubscribeClick(View view) {
        super.onSubscribeClick(view);

        SearchOptions so;
        // This needs jallaNiaStatus to have been set by onSynopsisLoaded first.
        if (jallaNiaStatus == 0) {
            so = new SearchOptions(groupId, groupNumber, groupType, groupName);
        } else {
            so = new SearchOptions(groupId, groupNumber, groupType, groupName);
        }
        so.setCategory(7);
        // The type "1241" is also sent as from_where below and used by
        // ChildJallaNiaRegistFragment's add button, so these must stay in step.
        so.setMessageType("1241");
        so.setParentId(msgId);
        so.setTitle(title);

        String summary = groupName;

        so.setSummary(summary);


        Intent intent = ChildJallaNiaRegistFragment.createIntent(getActivity(), so);
        intent.putExtra("from_where", "1241");
        startActivity(intent);
    }
}
