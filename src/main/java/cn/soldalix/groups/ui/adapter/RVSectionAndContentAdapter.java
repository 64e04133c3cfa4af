package cn.soldalix.groups.ui.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * A list of section rows (item type 1) and content rows (item type 0). Binding and content clicks
 * are handed to a {@link SectionContentListener}.
 */
public class RVSectionAndContentAdapter<T extends MultiItemEntity> extends BaseMultiItemQuickAdapter<T, BaseRVHolderWrapper> {

    public static final int TYPE_CONTENT = 0;
    public static final int TYPE_SECTION = 1;

    public interface SectionContentListener<T> {
        void convertItem(BaseRVHolderWrapper helper, T item);

        default void convertSection(BaseRVHolderWrapper helper, T item) {
        }

        void onContentItemClick(BaseRVHolderWrapper helper, T item);
    }

    private SectionContentListener<T> listener;
    private OnItemClickListener itemClickListener;

    public RVSectionAndContentAdapter(int itemLayout, int sectionLayout, List<T> data) {
        super(data);
        addItemType(TYPE_CONTENT, itemLayout);
        addItemType(TYPE_SECTION, sectionLayout);
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                T item = getItem(position);
                if (item != null && item.getItemType() == TYPE_CONTENT && listener != null
                        && getRecyclerView() != null) {
                    Object holder = getRecyclerView().findContainingViewHolder(view);
                    if (holder instanceof BaseRVHolderWrapper) {
                        listener.onContentItemClick((BaseRVHolderWrapper) holder, item);
                    }
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(adapter, view, position);
                }
            }
        });
    }

    public void setListener(SectionContentListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void addItemLayout(int type, int layoutResId) {
        addItemType(type, layoutResId);
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper, T item) {
        helper.viewType = helper.getItemViewType();
        if (listener == null) {
            return;
        }
        if (item.getItemType() == TYPE_SECTION) {
            listener.convertSection(helper, item);
        } else {
            listener.convertItem(helper, item);
        }
    }
}
