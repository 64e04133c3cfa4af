/*
 * Channel picker that returns the chosen agent item and finishes; it uses a plain list layout and
 * offers no add-channel option.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.ui.fragment.ChannelSelectFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 选择渠道
 */
@FragmentName("SelectCrmChannelTabFragment")
public class SelectCrmChannelTabFragment extends ChannelSelectFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.list_view;
    }

    @Override
    protected void onItemSelected(AgentSchoolResp.AgentItem item) {
        Intent intent = new Intent();
        // The result carries type "1079" and the item serialized as JSON under "text".
        intent.putExtra("type", "1079");
        intent.putExtra("text", item.toJson());
        setResultAndFinish(intent);
    }

    @Override
    protected boolean canAddChannel() {
        return false;
    }
}
