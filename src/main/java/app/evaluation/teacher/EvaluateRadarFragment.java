/*
 * Shows an evaluation chart page in the inherited web view, with a row above it for picking which
 * student the chart is about. finishActivity fills the chart URL template from showForwardDialog
 * with the inherited group number and date range. onActivityCreated appends either a group-type
 * flag or the sender's user id before loading it. Picking a student goes through onClick, which
 * starts a picker with request code 0, and onActivityResult, which shows the picked name and
 * reloads the chart for that user id. The bridge can also replace the row's text, and a loading
 * view is shown from page start until page load.
 */
package app.evaluation.teacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.ui.userselect.fragment.ChildrenSelectFragment;
import cn.soldalix.groups.ui.userselect.fragment.SingleSelectUserFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 雷达图
 *
 */
@FragmentName("EvaluateRadarFragment")
public class EvaluateRadarFragment extends WebPageFragment {

    /**
     * Shown while a page loads and hidden once it has loaded; it is assigned in onViewCreated, so
     * page callbacks must not arrive before the view exists.
     */
    private View loadingView;
    /**
     * Value text of the student row; it holds the chosen student's name, or a title sent over the
     * bridge.
     */
    public TextView valueText;
    private LinearLayout itemLayout;
    private String senderName;
    /**
     * When non-empty, this id is appended as userId to the first chart URL and makes onClick open
     * the children picker instead of the member picker.
     */
    private String senderId;
    private String templateId;
    private String time;

    /**
     * Returns the inherited group number unchanged; the other one-line getters below likewise only
     * expose a single value.
     */
    public String exitFullscreen() {
        return groupNumber;
    }

    public String updateRightButton() {
        return groupId;
    }

    public String refreshPage() {
        return startDate;
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.evaluate_radar_fragment;
    }

    /**
     * The six arguments line up with the template's placeholders in order: "1005" for %1$s, the
     * group number for %2$s, start and end dates for %3$s and %4$s, the logged-in user's phone
     * number in the tokenId slot %5$s and the client id for %6$s. Callers append more parameters
     * with '&', which works because the template already has a query string.
     */
    public String finishActivity() {
        return ApiUrls.formatUrl(showForwardDialog(), "1005", groupNumber, startDate, endDate, UserInfo.getInstance().getPhone(), MGApp.getClientId(getActivity()));
    }

    public String registerReceivers() {
        return templateId;
    }

    public String registerUploadReceiver() {
        return time;
    }

    /**
     * Relative path template; timeType is fixed at 3 and the other six values come from
     * finishActivity.
     */
    public String showForwardDialog() {
        return "/html5/pages/%1$s/chart/%2$s?startDate=%3$s&endDate=%4$s&timeType=3&tokenId=%5$s&clientId=%6$s";
    }

    public String handleBack() {
        return endDate;
    }

    @Override
    protected void onPageLoaded(MGWebView view, String url) {
        super.onPageLoaded(view, url);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(MGWebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Shows the loading view on every page start, including reloads for a newly picked
        // student; onPageLoaded hides it again.
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 处理Bridge的消息
     *
     * @param message 消息实体
     */
    @Override
    protected void handleBridgeMessage(MessageData message) {
        super.handleBridgeMessage(message);
        // Only bridge messages of type evaluate_chart_title, in any letter case, are handled here;
        // their content replaces the text in the student row.
        if ("evaluate_chart_title".equalsIgnoreCase(message.getType())) {
            String title = message.getContent();
            valueText.setText(title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();

        String url = finishActivity();
        // Group type "5" leaves the student row as laid out and passes the type to the page. Any
        // other type shows the row and, when a sender id came in, asks the page for that user,
        // e.g. "...&clientId=c1&userId=42".
        if ("5".equals(groupType)) {
            url += "&groupType=5";
        } else {
            itemLayout.setVisibility(View.VISIBLE);
            valueText.setHint(R.string.select_evaluate_student_title);
            if (StringUtils.isNotEmpty(senderId)) {
                url += "&userId=" + senderId;
            }
            valueText.setText(StringUtils.nullToEmpty(senderName));
        }
        webView.loadUrl(url);
    }

    /**
     * Resolves the user the chart is about: the sender id from the arguments, or the current
     * user's id when none was given.
     */
    public String clearDiagnosisCache() {
        return StringUtils.isEmpty(senderId) ? getCurrentUserId() : senderId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results delivered while the fragment is not attached to an activity are ignored.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed picks go to the superclass untouched.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request code 0 is the one onClick uses for both pickers. The picked member comes
            // back as JSON under "json", and an empty extra leaves the current chart as it is.
            case 0: {
                String json = data.getStringExtra("json");
                if (StringUtils.isNotEmpty(json)) {
                    GroupRelationInfo info = GroupRelationInfo.fromJson(json);
                    valueText.setText(info.getName());
                    // Rebuilt from the base URL, so the only extra parameter on this load is the
                    // picked user's id.
                    String url = finishActivity() + "&userId=" + info.getUserId();
                    webView.loadUrl(url);
                }

                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if ( id == R.id.item) {
            Intent intent;
            // Without a sender id, a member picker limited to teacher, manager and parent roles
            // opens; with one, the children picker for this group opens instead.
            if (StringUtils.isEmpty(senderId)) {
                UserSelectOption.Builder builder = UserSelectOption.Builder.create();
                builder.setIds(groupNumber, groupType, groupName, null, getString(R.string.title_query), groupName)
                        .addTeacherRole().addManagerRole().addParentRole();
                intent = SingleSelectUserFragment.createIntent(getActivity(), builder.build());
            } else {
                intent = ChildrenSelectFragment.createIntent(getActivity(), groupNumber, groupName);
            }
            startActivityForResult(intent, 0);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Argument keys are matched exactly as spelled here, so the sender must use the same
        // strings; an absent key leaves the field null.
        time = bundle.getString("time");
        senderName = bundle.getString("messaeg_from_user_name");
        senderId = bundle.getString("messaeg_from_user_id");
        templateId = bundle.getString("template_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inherited title bar is hidden, and the student row with its "student name" label is
        // wired to onClick.
        view.findViewById(R.id.title_bar).setVisibility(View.GONE);
        loadingView = view.findViewById(R.id.loading_view);
        itemLayout = (LinearLayout)view.findViewById(R.id.item);
        itemLayout.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.key)).setText(R.string.student_name);
        valueText = (TextView) view.findViewById(R.id.value);
    }
}
