package cn.soldalix.groups.ui.view;

/** How a tag is shown: between two '#' ("#reading#"). */
public class TagText {

    public static String format(String tag) {
        if (tag == null) {
            return null;
        }
        String t = tag.trim();
        if (t.startsWith("#")) {
            t = t.substring(1);
        }
        if (t.endsWith("#")) {
            t = t.substring(0, t.length() - 1);
        }
        return "#" + t + "#";
    }
}
