/*
 * A list fragment whose rows each show a name and a cover image. The base list machinery binds
 * each row through convertItem, which loads the cover with ClassCoverLoader and sets the name
 * text. setItems swaps in a new data set, and loading is started from onActivityCreated through
 * loadData.
 */
package monitoring;

import android.os.Bundle;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.ClassCoverLoader;

import java.util.List;

public class MonitoringListFragment extends BaseListFragment<MonitoringListFragment.MonitoringItem> {

    @Override
    protected int getItemLayout() {
        return R.layout.item_monitoring;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    // Subclasses supply the actual loading.
    protected void loadData() {
        throw null;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, MonitoringItem item) {
        super.convertItem(holder, item);
        ImageView cover = holder.getView(R.id.cover);
        ClassCoverLoader.loadCover(getActivity(), cover, item.getCover());
        holder.setText(R.id.name, item.getName());
    }

    public void setItems(List<MonitoringItem> data) {
        // Replaces the adapter's data rather than appending to it, so each call shows only the
        // given list.
        adapter.setNewData(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadData();
    }

    public interface MonitoringItem {
        String getName();

        String getCover();
    }

}
