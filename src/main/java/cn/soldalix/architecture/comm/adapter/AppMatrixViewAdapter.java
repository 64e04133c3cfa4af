/*
 * Two-type grid adapter for GroupApp items, where type 0 is a section header showing the category
 * name and type 1 is an app tile with a name and an icon. AppEntry items take their icon from
 * local resources, using a pressed-state selector when a pressed icon is set. Other items load
 * their icon by URL through ImageLoaderHelper. Clicks on a view with the window id go to
 * OnWindowClickListener, and the label is only stored and returned.
 */
package cn.soldalix.architecture.comm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.AppEntry;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.view.ImageLoaderHelper;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StateDrawables;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;

import java.util.List;

public class AppMatrixViewAdapter extends BaseMultiItemQuickAdapter<ContentQueries.GroupApp, BaseRVHolderWrapper> implements View.OnClickListener {

    /**
     * Default layouts: a section row with text for type 0 and an organization tile for type 1.
     */
    public AppMatrixViewAdapter(Context context, List<ContentQueries.GroupApp> data) {
        super(data);
        mContext = context;
        avatarLoader = ImageLoaderHelper.getInstance(context);
        addItemType(0, R.layout.list_section_item_with_text);
        addItemType(1, R.layout.app_matrix_view_org_item);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Same 0 and 1 type keys as the default constructor, with caller-supplied layouts.
     */
    public AppMatrixViewAdapter(Context context, List<ContentQueries.GroupApp> data, int sectionLayout, int itemLayout) {
        super(data);
        mContext = context;
        avatarLoader = ImageLoaderHelper.getInstance(context);
        addItemType(0, sectionLayout);
        addItemType(1, itemLayout);
    }

    public void setWindowClickListener(OnWindowClickListener windowClickListener) {
        mWindowClickListener = windowClickListener;
    }

    @Override
    protected void convert(BaseRVHolderWrapper holder, ContentQueries.GroupApp item) {
        // Every view type other than 0 is bound as an app tile.
        if (holder.getItemViewType() != 0) {
            holder.setText(R.id.name, item.getName());
            ImageView avatar = holder.getView(R.id.icon);
            String iconUrl = item.getMsgIconNormal();
            if (item instanceof AppEntry) {
                AppEntry appEntry = (AppEntry) item;
                // A pressed icon id of 0 means there is none, so the plain resource is shown
                // instead.
                if (appEntry.getPressedIconResId() != 0) {
                    avatar.setImageDrawable(StateDrawables.pressedSelector(mContext, appEntry.getIconResId(), appEntry.getPressedIconResId()));
                } else {
                    ImageLoader.displayResource(mContext, appEntry.getIconResId(), avatar);
                }
            } else {
                avatar.isSelected();
                avatarLoader.displayImage(avatar, iconUrl, item.getMsgIconNormal());
            }
        } else {
            holder.setText(R.id.section_title, item.getAppCategoryName());
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the window id is handled; other ids are ignored, and so is a click when no
            // listener is set.
            case R.id.window:
                if (mWindowClickListener != null) {
                    mWindowClickListener.onWindowClick(v);
                }
                break;
        }
    }

    private Context mContext;

    private String label;

    private final ImageLoaderHelper avatarLoader;

    private OnWindowClickListener mWindowClickListener;

    public static interface OnWindowClickListener {
        void onWindowClick(View view);
    }
}
