/*
 * Shows, for one home-visit message, a list of respondents and whether each has sent feedback,
 * below a header row that sums up the feedback count. onCreate reads the message id and group
 * details from the arguments that createIntent builds, and onViewCreated adds the header and a
 * section divider row. onActivityCreated sends the request whose reply reaches onResponse, which
 * fills the header views kept in the fields and replaces the list data. Tapping the header opens
 * the class-wide answer view, and tapping a respondent who has feedback opens that person's answer
 * detail.
 */
package app.homevisit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * 家访反馈情况 列表
 */
@FragmentName("HomeVisitsAnswerFragment")
public class HomeVisitsAnswerFragment extends BaseListFragment<QuestionnaireResp.Respondent> {
    /**
     * Views inside the header row. They are bound in onViewCreated and filled only when the
     * summary reply arrives.
     */
    private ImageView avatarView;
    private TextView  nameView;
    private TextView  remarkView;

    public String msgId;
    public String groupNumber;
    public String groupName;

    /**
     * The three extras use the same keys that onCreate reads back, so both must change together.
     */
    public static final Intent createIntent(Context context,String msgId,String groupNumber,String groupName) {
        Intent intent = TitleBarFragment.newNormalIntent(context,HomeVisitsAnswerFragment.class);
        intent.putExtra("msg_id",msgId);
        intent.putExtra("group_number",groupNumber);
        intent.putExtra("group_name",groupName);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_user_select;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, QuestionnaireResp.Respondent item) {
        super.convertItem(holder, item);
        ImageView  avatar = (ImageView) holder.getView(R.id.icon);
        ImageLoader.loadAvatar(getActivity(), item.avatar, avatar);

        holder.setText(R.id.key,StringUtils.nullToEmpty(item.name));
        holder.setText(R.id.remark,"1".equals(item.haveFeedback)?R.string.already_feelback:R.string.not_feelback);
        holder.setGone(R.id.value,false);
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Reply to the request made in onActivityCreated. The progress is dismissed before any
            // check, so it also clears on failure.
            case 4377:
                dismissProgress();
                Object r = response.getData();

                QuestionnaireResp tokenData = (QuestionnaireResp) r;
                // A null body or a code other than 1 shows the server message and leaves the
                // header and list as they were.
                if (tokenData == null || tokenData.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, Toast.LENGTH_SHORT);
                    return;
                }

                QuestionnaireResp.SummaryInfo summaryInfo = tokenData.summary;
                if (summaryInfo != null) {
                    ImageLoader.loadAvatar(getActivity(), StringUtils.nullToEmpty(summaryInfo.avatar), avatarView);
                    nameView.setText(StringUtils.nullToEmpty(summaryInfo.name));
                    // The count is turned into a string before formatting; for example, a count of
                    // 12 fills the format with "12".
                    remarkView.setText(getString(R.string.feedback_count_fmt,summaryInfo.count+""));

                    List<QuestionnaireResp.Respondent> list = summaryInfo.records;

                    // setNewData swaps the whole list. A reply with no summary keeps the old rows.
                    getAdapter().setNewData(list);
                }

                return;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ensureHandler runs before the request so the reply can be delivered back to this
        // fragment. The loading text stays until onResponse dismisses it.
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        PraxisRequestService service = new PraxisRequestService(getActivity().getApplicationContext());
        service.getHomeVisitAnswerInfo(getCurrentUserId(), msgId,"home_visits_answer_detail",
                new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments is not null-checked, so the fragment must be started through createIntent.
        msgId = bundle.getString("msg_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        QuestionnaireResp.Respondent data = this.adapter.getItem(position);

        // Tapping a row without feedback does nothing; only "1" leads to the detail screen. That
        // screen gets the respondent's name and user id along with the message id and group
        // number.
        if("1".equals(data.haveFeedback)){
            Intent intent = NormalActivity.newAnswerDetailIntent(getActivity(),
                    groupNumber, data.name, msgId,
                    getString(R.string.view_message_title), data.userId);
            startActivity(intent);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header uses the item layout so it lines up with the rows below, and its value view
        // is hidden as convertItem hides it in each row.
        View headerView = addHeader(R.layout.pref_item_user_select);
        avatarView = (ImageView) headerView.findViewById(R.id.icon);
        nameView = (TextView) headerView.findViewById(R.id.key);
        remarkView = (TextView) headerView.findViewById(R.id.remark);
        headerView.findViewById(R.id.value).setVisibility(View.GONE);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = HomeVisitsClassAnswerInfoFragment.createIntent(getActivity(),groupNumber,
                        groupName,msgId,"1260");
                startActivity(intent);
            }
        });

        // This second header is a section divider placed between the summary and the respondent
        // rows.
        addHeader(R.layout.list_section_item);

        UIAction.setTitleRes(this,R.string.view_message_title);
    }
}
