package cn.soldalix.groups.ui.adapter;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;

import java.util.List;

import cn.soldalix.groups.logic.transport.data.SectionWrapper;

/**
 * A list of sections: header rows (their own layout) and item rows. Both are bound by the
 * listener, items through convertSection and headers through onSectionItemClick.
 */
public class WithSectionAdatper extends BaseSectionQuickAdapter<SectionWrapper, BaseRVHolderWrapper> {

    public interface SectionAdapterListener {
        /** Binds an item row. */
        void convertSection(BaseRVHolderWrapper helper, SectionWrapper item);

        /** Binds a header row. */
        void onSectionItemClick(BaseRVHolderWrapper helper, SectionWrapper item);
    }

    private SectionAdapterListener listener;

    public WithSectionAdatper(int layoutResId, int sectionHeadResId, List<SectionWrapper> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    public void setListener(SectionAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper, SectionWrapper item) {
        if (listener != null) {
            listener.convertSection(helper, item);
        }
    }

    @Override
    protected void convertHead(BaseRVHolderWrapper helper, SectionWrapper item) {
        if (listener != null) {
            listener.onSectionItemClick(helper, item);
        }
    }
}
