package cn.soldalix.groups.ui.view;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the tags of a text: words written between two '#' ("#reading#"). */
public class TagParser {

    private static final Pattern TAG = Pattern.compile("#([^#\\s][^#]*)#");

    /** The tags in order, without the '#'; with unique, each tag once. */
    public static List<String> parse(String text, boolean unique) {
        List<String> tags = new ArrayList<String>();
        if (text == null) {
            return tags;
        }
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            String tag = m.group(1).trim();
            if (!unique || !tags.contains(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }
}
