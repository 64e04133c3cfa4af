package cn.soldalix.groups.ui.view.keywordview;

import android.widget.TextView;

/**
 * A keyword picked for an essay: its text, the tag view that shows it, and where it came from
 * (the all-tags flow and the tag's index there, -1 when typed in).
 */
public class KeywordItem {
    public String text;
    public TextView tagView;
    public boolean fromAllTags;
    public int tagIndex = -1;
}
