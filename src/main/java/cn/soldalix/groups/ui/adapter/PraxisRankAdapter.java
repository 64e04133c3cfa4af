/*
 * Fills praxis_rank_item rows with an avatar, a title and a score, each fetched by row position
 * from a provider the caller sets. The adapter keeps no item data of its own. Rows are recycled
 * through a GridItemViews.ViewHolder kept in each view's tag.
 */
package cn.soldalix.groups.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.ImageLoaderUtils;

public class PraxisRankAdapter extends BaseListAdapter3 {
    /**
     * All three providers must be set before the list draws, because getItemView calls each of
     * them for every row without a null check.
     */
    private ImageUrlProvider imageUrlProvider;
    private SettingsListAdapter.TitleProvider titleProvider;
    private SettingsListAdapter.SubtitleProvider  scoreProvider;

    /**
     * 获取一个{@link View}
     *
     * @param position    位置
     * @param convertView 视图
     * @param parent      容器
     * @return 如指定位置上的数据项的视图
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        GridItemViews.ViewHolder viewHolder;
        // Only a new row is inflated and bound to a holder. A recycled row reuses the holder from
        // its tag.
        if (convertView == null) {
            viewHolder = new GridItemViews.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.praxis_rank_item, parent, false);
            viewHolder.bindViews(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridItemViews.ViewHolder) convertView.getTag();
        }

        // The providers map each position to its values, so they must answer for every position
        // the list shows.
        ImageLoaderUtils.displayAvatar(viewHolder.avatarView, imageUrlProvider.getImageUrl(position));
        viewHolder.titleText.setText(titleProvider.getTitle(position));
        viewHolder.scoreText.setText(scoreProvider.getSubtitle(position));
        return convertView;
    }

    public void setImageUrlProvider(ImageUrlProvider imageUrlProvider) {
        this.imageUrlProvider = imageUrlProvider;
    }

    public void setTitleProvider(SettingsListAdapter.TitleProvider titleProvider) {
        this.titleProvider = titleProvider;
    }

    public void setScoreProvider(SettingsListAdapter.SubtitleProvider scoreProvider) {
        this.scoreProvider = scoreProvider;
    }

    /**
     * Returns the avatar URL for a row position. It is used alongside the two SettingsListAdapter
     * providers.
     */
    public interface ImageUrlProvider {
        String getImageUrl(int position);
    }
}
