/*
 * Builds a settings list from position-based providers instead of a backing list. ItemTypeProvider
 * splits rows into section headers (type 0) and setting rows (type 1), TitleProvider supplies the
 * text for both, SubtitleProvider supplies the second line, and VisibilityProvider controls an
 * optional indicator. Each view is inflated once for its type and reused through a holder kept in
 * its tag. The row count comes from the DividerListAdapter base, not from the providers.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.GridItemViews;

@SuppressWarnings("unused")
public class SettingsListAdapter extends DividerListAdapter {

    /**
     * Optional; without it, every row is a setting row.
     */
    private ItemTypeProvider typeProvider;
    /**
     * Must be set before any row is drawn, because both row types read it.
     */
    protected TitleProvider titleProvider;
    protected SubtitleProvider subtitleProvider;

    private VisibilityProvider visibilityProvider;

    private LayoutInflater inflater;

    /**
     * Used only when a setting row is first inflated, so call setLayoutRes before the list is
     * drawn; recycled rows keep the older layout.
     */
    private int layoutRes = R.layout.pref_item;
    /**
     * True by default, in which case subtitleProvider must be set.
     */
    private boolean showSubtitle = true;

    public SettingsListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // The constructor turns dividers off through the base adapter; getDividerRes still chooses
        // the resource for each row.
        setDividersEnabled(false);
    }

    @Override
    protected int getDividerRes(int position, boolean last) {
        // The last row always gets the none divider; other rows use the base choice.
        return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : super.getDividerRes(position, last);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int type) {
        View view = convertView;
        switch (type) {
            case 0: {
                GridItemViews.SectionViewHolder holder;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_section_item, parent, false);
                    holder = new GridItemViews.SectionViewHolder();
                    holder.findViews(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (GridItemViews.SectionViewHolder) view.getTag();
                }
                holder.titleView.setText(titleProvider.getTitle(position));
                break;
            }
            case 1: {
                GridItemViews.ItemViewHolder2 holder;
                if (convertView == null) {
                    view = inflater.inflate(layoutRes, parent, false);
                    holder = new GridItemViews.ItemViewHolder2();
                    holder.findViews(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (GridItemViews.ItemViewHolder2) view.getTag();
                }
                holder.titleView.setText(titleProvider.getTitle(position));
                if (showSubtitle) {
                    holder.subtitleView.setText(subtitleProvider.getSubtitle(position));
                }
                // Without a visibility provider, the indicator keeps the visibility its layout or
                // an earlier bind gave it.
                if (visibilityProvider != null) {
                    holder.indicatorView.setVisibility(visibilityProvider.isVisible(position) ? View.VISIBLE : View.GONE);
                }
                break;
            }
        }
        return view;
    }

    public void setVisibilityProvider(VisibilityProvider visibilityProvider) {
        this.visibilityProvider = visibilityProvider;
    }

    public void setTypeProvider(ItemTypeProvider typeProvider) {
        this.typeProvider = typeProvider;
    }

    public void setTitleProvider(TitleProvider titleProvider) {
        this.titleProvider = titleProvider;
    }

    public void setSubtitleProvider(SubtitleProvider subtitleProvider) {
        this.subtitleProvider = subtitleProvider;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }

    @Override
    public int getItemViewType(int position) {
        // Any provider value other than 0 maps to 1, so there are exactly two view types. Example:
        // a provider returning 2 still gets a setting row.
        int type = 1;
        if (typeProvider != null) {
            type = typeProvider.getItemType(position);
        }
        if (type == 0) {
            return 0;
        }
        return 1;
    }

    public interface VisibilityProvider {
        boolean isVisible(int position);
    }

    public interface TitleProvider {
        String getTitle(int position);
    }

    public interface SubtitleProvider {
        String getSubtitle(int position);
    }

    public interface ItemTypeProvider {
        int getItemType(int position);
    }
}
