package cn.soldalix.groups.ui.base;

/**
 * An item shown as a key / value row with an arrow (in the expandable lists too, which read it as
 * ExpandableKeyed). Subclasses give the key and value; the value and the arrow are shown unless a
 * subclass says otherwise.
 */
public abstract class KeyValueItem implements ExpandableKeyed {

    public abstract String getKey();

    public abstract String getValue();

    public boolean isValueVisible() {
        return true;
    }

    public boolean isArrowVisible() {
        return true;
    }
}
