/*
 * Lets the user pick one child from a list handed over by the caller. newIntent serialises the
 * list to JSON under the "json" extra; onCreate parses it from the fragment arguments and
 * onActivityCreated hands it to the adapter. Each row shows the child's avatar, name and title.
 * Tapping a row returns that child as JSON under the same key and finishes, which
 * PublishAccumulatePointsFragment reads back in onActivityResult.
 */
package app.points;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.InterestInfo;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("SelectChildFragment")
public class SelectChildFragment extends BaseListFragment<InterestInfo.InterestItem> {

    /**
     * Stays null when the argument is missing or empty, in which case the adapter receives null.
     */
    public List<InterestInfo.InterestItem> children;

    public static final Intent newIntent(Context context, List<InterestInfo.InterestItem> children) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectChildFragment.class);
        intent.putExtra("json", GsonUtil.getGson().toJson(children));
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_user;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper wrapper, InterestInfo.InterestItem item) {
        super.convertItem(wrapper, item);
        ImageLoader.loadAvatar(getActivity(), item.avatar, (ImageView) wrapper.getView(R.id.avatar));

        wrapper.setText(R.id.key, StringUtils.nullToEmpty(item.name));
        wrapper.setText(R.id.value, StringUtils.nullToEmpty(item.title));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already parsed children by this point, so the list is ready for the
        // adapter.
        getAdapter().setNewData(children);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String json = getArguments().getString("json");

        if (StringUtils.isNotEmpty(json)) {
            children = Utility.parseArrayList(json, InterestInfo.InterestItem.class);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View v, int position) {
        super.onItemClick(adapter, v, position);
        // Reads from the adapter by position, so the item matches the tapped row.
        InterestInfo.InterestItem item = (InterestInfo.InterestItem) getAdapter().getItem(position);
        Intent i = new Intent();
        // Uses the same "json" key the caller reads, keeping request and result symmetric.
        i.putExtra("json", item.toJsonString());

        setResultAndFinish(i);
    }
}
