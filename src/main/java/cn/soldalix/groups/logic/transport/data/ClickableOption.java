/*
 * Holds one selectable option (name, tag, selected and clicked flags, a GroupSelection and a
 * string value) and converts it to and from JSON through the shared Gson instance from GsonUtil.
 * The tag has three getter and setter pairs, while the clicked flag, the selected flag and the
 * info field have two each, so every pair reads or writes the same field.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ClickableOption {

    private String name;
    private String tag;
    private boolean isSelected;
    private GroupSelection info;
    private boolean isClick;

    /**
     * Returns null, after printing the stack trace, when Gson throws on malformed JSON or a type
     * mismatch, so callers must check for null.
     */
    public static ClickableOption fromString(String jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, ClickableOption.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public GroupSelection getInfo() {
        return info;
    }

    public void setInfo(GroupSelection info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClick(boolean click) {
        isClick = click;
    }

    public String getName() {
        return name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getTag() {
        return tag;
    }

    public boolean isClick() {
        return isClick;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Serializes this option with the shared Gson instance; on an exception it prints the trace
     * and returns null instead of throwing.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The range's key and type are its tag, its selection is its info.
    private String value;

    public boolean getIsClick() {
        return isClick;
    }

    public void setIsClick(boolean isClick) {
        this.isClick = isClick;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getKey() {
        return tag;
    }

    /**
     * Writes the same field as setTag and setType, so whichever of the three runs last decides the
     * tag.
     */
    public void setKey(String key) {
        this.tag = key;
    }

    public GroupSelection getSelection() {
        return info;
    }

    public void setSelection(GroupSelection selection) {
        this.info = selection;
    }

    public String getType() {
        return tag;
    }

    public void setType(String type) {
        this.tag = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
