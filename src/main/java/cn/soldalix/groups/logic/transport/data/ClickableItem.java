/*
 * Holds one clickable selection entry's id, type, name, value, click state and tip, with no
 * accessors.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 点击选择条目
 */

public class ClickableItem {
    private long id;
    private String type;
    private String name;
    private int value;
    private boolean isClick;
    private String tip;
}
