package cn.soldalix.groups.ui.base;

/**
 * An item of an expandable list shown as key / value rows.
 */
public interface ExpandableKeyed {

    String getKey();

    String getValue();
}
