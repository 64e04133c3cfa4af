package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The views of shared records in a message list: a link and a file, each a titled row. */
public class RecordViews {

    private RecordViews() {
    }

    /** A shared link. */
    public static class LinkView extends TextView {

        /** Implemented by the screens that show links. */
        public interface Listener {
        }

        public LinkView(Context context) {
            super(context);
        }

        public LinkView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /** A shared file. */
    public static class FileView extends TextView {

        /** Implemented by the screens that show files. */
        public interface Listener {
        }

        public FileView(Context context) {
            super(context);
        }

        public FileView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
