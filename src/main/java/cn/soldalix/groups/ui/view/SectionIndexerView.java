package cn.soldalix.groups.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * The index strip beside a list (its image shows the section letters). Touching it at a height
 * picks the section at that share of the strip and scrolls the list to the section's first row.
 */
public class SectionIndexerView extends ImageView {

    /** Tags the indexers are told apart by. */
    public static final String SECTION_TAG = "section";
    public static final String SECTION_MODE = "section_mode";
    public static final String TEACHER_MODE = "teacher_mode";
    public static final String TYPE_ALPHABET = "alphabet";
    public static final String TYPE_TEACHER_STUDENT = "teacher_student";
    public static final String DEFAULT_SECTIONS = "default_sections";

    public interface IndexerListener {
        void onSectionSelected(SectionIndexerView view, Object section);

        void onTouchFinished(SectionIndexerView view);
    }

    /**
     * Shows the touched section in a text view, hidden again a while after the touch ends.
     */
    public static class IndexerHintListener implements IndexerListener, Runnable {
        private final TextView hintView;
        private final int hideDelayMs;
        private final Handler handler = new Handler(Looper.getMainLooper());

        public IndexerHintListener(TextView hintView, int hideDelayMs) {
            this.hintView = hintView;
            this.hideDelayMs = hideDelayMs;
        }

        @Override
        public void onSectionSelected(SectionIndexerView view, Object section) {
            if (hintView == null) {
                return;
            }
            handler.removeCallbacks(this);
            hintView.setText(section == null ? "" : section.toString());
            hintView.setVisibility(VISIBLE);
        }

        @Override
        public void onTouchFinished(SectionIndexerView view) {
            handler.postDelayed(this, hideDelayMs);
        }

        @Override
        public void run() {
            if (hintView != null) {
                hintView.setVisibility(GONE);
            }
        }
    }

    private SectionIndexer sectionIndexer;
    private ListView listView;
    private IndexerListener indexerListener;

    public SectionIndexerView(Context context) {
        super(context);
    }

    public SectionIndexerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionIndexerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setupWithListView(SectionIndexer indexer, ListView listView) {
        this.sectionIndexer = indexer;
        this.listView = listView;
    }

    public void attach(SectionIndexer indexer, ListView listView) {
        setupWithListView(indexer, listView);
    }

    public void setSectionIndexer(SectionIndexer indexer) {
        this.sectionIndexer = indexer;
    }

    public SectionIndexer getSectionIndexer() {
        return sectionIndexer;
    }

    public void setIndexerListener(IndexerListener listener) {
        this.indexerListener = listener;
    }

    /**
     * Scrolls the list to the first row of the section.
     */
    protected void scrollToPosition(int position) {
        if (listView != null) {
            listView.setSelection(position + listView.getHeaderViewsCount());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = sectionIndexer == null ? null : sectionIndexer.getSections();
        if (sections == null || sections.length == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
            if (indexerListener != null) {
                indexerListener.onTouchFinished(this);
            }
            return true;
        }
        setPressed(true);
        int section = (int) (event.getY() / getHeight() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        scrollToPosition(sectionIndexer.getPositionForSection(section));
        if (indexerListener != null) {
            indexerListener.onSectionSelected(this, sections[section]);
        }
        return true;
    }
}
