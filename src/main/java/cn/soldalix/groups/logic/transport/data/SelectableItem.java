/*
 * Items that expose name, tag, value and id and carry a selected flag that setSelected changes.
 */
package cn.soldalix.groups.logic.transport.data;

public interface SelectableItem {

    String getName();

    String getTag();

    String getValue();

    String getId();

    boolean isSelected();

    void setSelected(boolean selected);

}
